#!/usr/bin/env bash
# Builds the Android side that Maven can't: unpacks the .aar libraries that maven-dependency-plugin copied to
# <build dir>/aars (their classes go to <build dir>/classes, on the compile and test classpath), then runs Debian's
# aapt over src/main/res and each library's res/ to make R (<build dir>/generated-sources/r) and the resource table
# (<build dir>/resources.ap_), and writes the test_config.properties that tells Robolectric where they are.
set -euo pipefail
build=$1
root=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$build/aar
rm -rf "$unpacked" "$build/generated-sources/r"
mkdir -p "$unpacked" "$build/classes" "$build/generated-sources/r" "$build/test-classes/com/android/tools"

res_args=() packages=()
for aar in "$build"/aars/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$build/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # this aapt rejects <id name="x"/>; the same resource in the form it reads:
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${res_args[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$build/generated-sources/r" -F "$build/resources.ap_" --extra-packages "$extra"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=com.weltano.learnfrenchfree.game
PROPS
