/*
 * Models a row of 16 letter tiles that form an answer in a word game, keeping a state code per
 * tile in tileStates next to the Button that shows it. initBoard attaches the buttons and hides
 * tiles beyond the answer length, and fillLetter can then pin fixed letters. addTile moves a
 * letter from a source button onto the lowest free tile, and removeTile gives it back, with
 * firstFreeIndex tracking where the next letter goes. getAnswer reads placed and fixed letters in
 * order, and the mark and reset methods restyle those same tiles. Buttons must be attached through
 * initBoard or setTileButtons before any other tile call, since the tiles array starts out holding
 * nulls.
 */
package app.wordgame;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

public class TileGrid {
    // tile/state numbers
    // -2 means the square was filled with a fixed letter by fillLetter
    // -1 means the square/BUTTON is hidden
    // 0 means the square is free for adding a letter/BUTTON
    // 1 means the square has a letter/BUTTON, and when we click that button, it be removed, its corresponding button gets its letter back

    private int tileCount;
    private int[] tileStates;
    /**
     * Holds the 16 answer buttons from left to right; entries are null until setTileButtons runs,
     * so styling or tile calls before that throw NullPointerException.
     */
    private Button[] tiles;
    // source buttons of the letters placed on the tiles
    private Button[] sourceButtons;
    // ids of the source buttons, returned by removeTile
    private int [] sourceIds;
    /**
     * Index of the lowest tile with state 0, which addTile fills next; it equals tileCount (16)
     * when no free tile is left, and addTile then refuses more letters.
     */
    private int firstFreeIndex;
    private int backgroundColor;
    private boolean hardMode;
    private Context context;
    private String label;
    /**
     * Appended to every drawable name looked up here (for example shape_square_grey_small plus the
     * suffix), so one suffix switches the whole grid to another set of shapes.
     */
    private String drawableSuffix;

    /**
     * hardMode is a boxed Boolean unboxed into the primitive field, so passing null throws
     * NullPointerException. No buttons are attached here; initBoard or setTileButtons must follow.
     */
    public TileGrid(Boolean hardMode, Context context, String label, String drawableSuffix) {
        tileCount = 16;
        tileStates = new int[tileCount];
        tiles = new Button[tileCount];
        sourceButtons = new Button[tileCount];
        sourceIds = new int [tileCount];
        firstFreeIndex = 0;
        backgroundColor = 0xFFD4D0D0; // light grey
        this.hardMode = hardMode;
        this.context = context;
        this.label = label;
        this.drawableSuffix = drawableSuffix;

        for (int i = 0; i < tileCount; ++i) {
            tileStates[i] = 0; // put the state of all tile is 0 = initial value
        }
    }

    // reset the used tiles to grey color
    public void resetTileStyles() {
        // Only tiles in state 1 or -2 are restyled; free and hidden tiles keep what they show.
        // Setting the text black also replaces the grey text that fillLetter gives fixed letters.
        for (int i = 0; i < tileCount; ++i){
            switch (tileStates[i]) {
                case 1:
                case -2:
                    // getIdentifier returns 0 when no drawable has that name, and
                    // setBackgroundResource(0) then removes the background rather than failing.
                    tiles[i].setBackgroundResource(context.getResources()
                            .getIdentifier("@drawable/shape_square_grey_small" + drawableSuffix, "drawable",
                                context.getApplicationContext().getPackageName())); // reset to grey color
                    tiles[i].setTextColor(Color.BLACK); // black letter color
                    break;
            }
        }
    }

    // set the used correct answer tiles to grey color
    public void setUsedTilesGrey() {
        // Selects the same tiles as resetTileStyles but leaves the text colour alone, so fixed
        // letters keep their grey text.
        for (int i = 0; i < tileCount; ++i){
            switch (tileStates[i]) {
                case 1:
                case -2:
                    tiles[i].setBackgroundResource(context.getResources()
                            .getIdentifier("@drawable/shape_square_grey_small" + drawableSuffix, "drawable",
                                context.getApplicationContext().getPackageName())); // set to grey color
                    break;
            }
        }
    }

    // set the correct answer tiles to green color
    public void markCorrect() {
        // Placed and fixed tiles are treated alike, so a fixed letter turns green too, and its
        // grey text becomes black.
        for (int i = 0; i < tileCount; ++i){
            switch (tileStates[i]) {
                case 1:
                case -2:
                    tiles[i].setBackgroundResource(context.getResources()
                            .getIdentifier("@drawable/shape_green_correct_minigame5" + drawableSuffix, "drawable",
                                    context.getApplicationContext().getPackageName())); //  set the correct to green color
                    tiles[i].setTextColor(Color.BLACK); // black letter color
                    break;
            }
        }
    }

    // set the correct answer tiles to red color
    public void markIncorrect() {
        // Unlike markCorrect, the text colour is not changed here.
        for (int i = 0; i < tileCount; ++i){
            switch (tileStates[i]) { // the case 1: the BUTTON has a letter, 0: the free BUTTON, -1 invisible,
                case 1:
                case -2:
                    tiles[i].setBackgroundResource(context.getResources()
                            .getIdentifier("@drawable/shape_red_incorrect_minigame5" + drawableSuffix, "drawable",
                                    context.getApplicationContext().getPackageName())); // set the wrong answer to red color
                    break;
            }
        }
    }

    // add letter to the Tiles answer
    public int addTile(Button source, int id) {// if a tile can be added, returns the next free index, otherwise -1
        // Worked example for a three-letter answer with tiles 3-15 hidden: the first call fills
        // tile 0 and returns 1, and the second fills tile 1 and returns 2. The third fills tile 2,
        // the scan skips hidden tiles 3-15 and it returns 16. A fourth call returns -1 because 16
        // is not below tileCount.
        if (firstFreeIndex < tileCount) { // -> addTile function only adds the letter if there is a free tile
            tileStates[firstFreeIndex] = 1;
            tiles[firstFreeIndex].setText(source.getText().toString()); // add the text of hiddable button to new Tiles Button
            sourceButtons[firstFreeIndex] = source; // remember the source button, so removeTile can give the letter back to it
            // After this the letter sits on only one of the two buttons; removeTile writes it back
            // to the source.
            source.setText(""); // after display that tile to the Tiles Buttons, we remove that text at hiddable button
            sourceIds[firstFreeIndex] = id; // so we can do link each of the button of hiddable button to tiles button 1:1

            // find next free index, if any
            ++firstFreeIndex;
            // The scan passes over placed (1), fixed (-2) and hidden (-1) tiles, so it stops on
            // the next tile in state 0 or at tileCount.
            while (firstFreeIndex < tileCount && tileStates[firstFreeIndex] != 0)
            {                         // -> skip the tiles that are not free
                ++firstFreeIndex;
            }
            return firstFreeIndex;
        }

        return -1;
    }

    // remove letter from the Tiles
    public int removeTile(int index) { // removes the character tile at this index and returns the ID of its source button, otherwise -1
        // index must lie in 0-15, or the array access throws ArrayIndexOutOfBoundsException. Fixed
        // tiles (state -2) return -1, so letters pinned by fillLetter cannot be taken off, and
        // free or hidden tiles return -1 too.
        if (tileStates[index] == 1) {  // only tiles that were added with addTile can be removed
            tileStates[index] = 0; // mark the Tiles Button as a free Button again
            // sourceButtons[index] was stored by the addTile call that filled this tile, so the
            // letter returns to the button it came from.
            sourceButtons[index].setText(tiles[index].getText().toString()); // give the letter back to the source button
            tiles[index].setText("");

            // if firstFreeIndex = 3, and we click to index 1, it will trigger this code, so we want to make the firstFreeIndex goes back to be 1
            if (firstFreeIndex > index) {
                firstFreeIndex = index; // return the pointer of free Tiles Buttons to lowest free Tiles button
            }
            // This is the id passed to addTile for this tile, so the caller can find the matching
            // source button.
            return sourceIds[index];
        }
        return -1;
    }

    public String getAnswer() {
        // Joins the text of placed and fixed tiles from left to right and skips free and hidden
        // ones, so an unfilled gap drops out instead of leaving a blank. For example, tiles c,
        // free, t give "ct". A fixed space tile adds " ", which keeps words apart.
        String answer = "";
        for (int i = 0; i < tileCount; ++i) {
            switch (tileStates[i]) {
                case 1:
                case -2:
                    if (tiles[i].getText().toString().equals(" ")) {
                        answer += " ";
                    } else {
                        answer += tiles[i].getText().toString();
                    }
                    break;
            }
        }
        return answer;
    }

    public int getTileCount() {
        return tileCount;
    }

    // initialise a new board of tiles
    public void initBoard(String answer, Button button_one, Button button_two, Button button_three, Button button_four,
                          Button button_five, Button button_six, Button button_seven, Button button_eight,
                          Button button_nine, Button button_ten, Button button_eleven, Button button_twelve,
                          Button button_thirteen, Button button_fourteen, Button button_fifteen, Button button_sixteen) {
        // Order matters: setTileButtons makes all 16 tiles visible again, and hideUnusedTiles then
        // hides the extras; the other way round, the hidden tiles would reappear.
        setTileButtons(button_one, button_two, button_three, button_four, button_five, button_six, button_seven,
                button_eight, button_nine, button_ten, button_eleven, button_twelve, button_thirteen,
                button_fourteen, button_fifteen, button_sixteen);
        hideUnusedTiles(answer);
    }

    /**
     * index counts visible tiles, not array slots. The loop stops just after the index-th tile
     * whose state is not -1. With hidden tiles only at the end, as hideUnusedTiles leaves them,
     * fillLetter('a', 1) on a three-tile answer counts tile 0, stops with tilesIndex 1 and fills
     * tile 1.
     */
    public void fillLetter(char letter, int index) {
        // find correct index into tiles array, skipping hidden tiles
        int tilesIndex = 0;
        int visibleTilesSkipped = 0;
        while (tilesIndex < tileCount && visibleTilesSkipped != index) {
            if (tileStates[tilesIndex] != -1) {
                ++visibleTilesSkipped;
            }
            ++tilesIndex;
        }
        index = tilesIndex;

        // An index of 16 or more, or a negative one that the count never reaches, runs the loop to
        // tileCount, and the call then changes nothing.
        if (index == tileCount) {
            return;
        }
        // State -2 makes addTile's scan and removeTile skip this tile, while getAnswer and the
        // styling methods still include it.
        tileStates[index] = -2; // mark the tile as filled with a fixed letter

        // If it's the next free slot, find the next free slot
        if (firstFreeIndex == index) {
            // When the fixed tile lies past firstFreeIndex, nothing changes here; addTile's scan
            // steps over it later.
            firstFreeIndex = index + 1;
            while (firstFreeIndex < tileCount && tileStates[firstFreeIndex] != 0) {
                ++firstFreeIndex;
            }
        }

        tiles[index].setText("" + letter);
        // Disabling stops clicks on this tile; setTileButtons does not enable it again.
        tiles[index].setEnabled(false);
        tiles[index].setTextColor(Color.parseColor("#8f8f8f"));
        // A space becomes INVISIBLE rather than GONE, so it keeps its width and still separates
        // words, and its state -2 keeps the space in getAnswer.
        if (tiles[index].getText().toString().equals(" ")) {
            tiles[index].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Parameter order sets position: button_one becomes tile 0 and button_sixteen tile 15. Only
     * visibility and background are reset; tile states, text, enabled flags and firstFreeIndex
     * keep their values.
     */
    public void setTileButtons(Button button_one, Button button_two, Button button_three, Button button_four,
                               Button button_five, Button button_six, Button button_seven, Button button_eight,
                               Button button_nine, Button button_ten, Button button_eleven, Button button_twelve,
                               Button button_thirteen, Button button_fourteen, Button button_fifteen, Button button_sixteen) {
        tiles[0] = button_one;
        tiles[1] = button_two;
        tiles[2] = button_three;
        tiles[3] = button_four;
        tiles[4] = button_five;
        tiles[5] = button_six;
        tiles[6] = button_seven;
        tiles[7] = button_eight;
        tiles[8] = button_nine;
        tiles[9] = button_ten;
        tiles[10] = button_eleven;
        tiles[11] = button_twelve;
        tiles[12] = button_thirteen;
        tiles[13] = button_fourteen;
        tiles[14] = button_fifteen;
        tiles[15] = button_sixteen;

        // Undoes any GONE or INVISIBLE left on these buttons by an earlier hideUnusedTiles or
        // fillLetter.
        tiles[0].setVisibility(View.VISIBLE);
        tiles[1].setVisibility(View.VISIBLE);
        tiles[2].setVisibility(View.VISIBLE);
        tiles[3].setVisibility(View.VISIBLE);
        tiles[4].setVisibility(View.VISIBLE);
        tiles[5].setVisibility(View.VISIBLE);
        tiles[6].setVisibility(View.VISIBLE);
        tiles[7].setVisibility(View.VISIBLE);
        tiles[8].setVisibility(View.VISIBLE);
        tiles[9].setVisibility(View.VISIBLE);
        tiles[10].setVisibility(View.VISIBLE);
        tiles[11].setVisibility(View.VISIBLE);
        tiles[12].setVisibility(View.VISIBLE);
        tiles[13].setVisibility(View.VISIBLE);
        tiles[14].setVisibility(View.VISIBLE);
        tiles[15].setVisibility(View.VISIBLE);
        // resets the background of all tiles to grey
        for (int i = 0; i < tiles.length; ++i) {
            tiles[i].setBackgroundResource(context.getResources()
                    .getIdentifier("@drawable/shape_square_grey_small" + drawableSuffix, "drawable",
                                    context.getApplicationContext().getPackageName()));
        }
    }

    /**
     * For an answer of length n from 1 to 15, tiles n to 15 get state -1 and View.GONE, and
     * firstFreeIndex goes back to 0; for "cat", tiles 3-15 go and tiles 0-2 stay. A length of 0,
     * or 16 and above, matches no branch, so nothing is hidden and firstFreeIndex is left as it
     * was.
     */
    public void hideUnusedTiles(String answer) { // hides the tiles beyond the answer's length and marks them as hidden
        int answerLength = answer.length();

        // GONE, unlike INVISIBLE, also takes the tile out of the layout, so hidden tiles leave no
        // empty space.
        if(answerLength == 1){

            tileStates[1] = -1;
            tileStates[2] = -1;
            tileStates[3] = -1;
            tileStates[4] = -1;
            tileStates[5] = -1;
            tileStates[6] = -1;
            tileStates[7] = -1;


            tiles[1].setVisibility(View.GONE);
            tiles[2].setVisibility(View.GONE);
            tiles[3].setVisibility(View.GONE);
            tiles[4].setVisibility(View.GONE);
            tiles[5].setVisibility(View.GONE);
            tiles[6].setVisibility(View.GONE);
            tiles[7].setVisibility(View.GONE);

            tileStates[8] = -1;
            tileStates[9] = -1;
            tileStates[10] = -1;
            tileStates[11] = -1;
            tileStates[12] = -1;
            tileStates[13] = -1;
            tileStates[14] = -1;
            tileStates[15] = -1;

            tiles[8].setVisibility(View.GONE);
            tiles[9].setVisibility(View.GONE);
            tiles[10].setVisibility(View.GONE);
            tiles[11].setVisibility(View.GONE);
            tiles[12].setVisibility(View.GONE);
            tiles[13].setVisibility(View.GONE);
            tiles[14].setVisibility(View.GONE);
            tiles[15].setVisibility(View.GONE);

            // No branch hides tile 0, so 0 is always a valid start; the states of tiles left
            // visible are not reset here and keep what an earlier board gave them.
            firstFreeIndex = 0;

        }else if(answerLength == 2){

            tileStates[2] = -1;
            tileStates[3] = -1;
            tileStates[4] = -1;
            tileStates[5] = -1;
            tileStates[6] = -1;
            tileStates[7] = -1;


            tiles[2].setVisibility(View.GONE);
            tiles[3].setVisibility(View.GONE);
            tiles[4].setVisibility(View.GONE);
            tiles[5].setVisibility(View.GONE);
            tiles[6].setVisibility(View.GONE);
            tiles[7].setVisibility(View.GONE);

            tileStates[8] = -1;
            tileStates[9] = -1;
            tileStates[10] = -1;
            tileStates[11] = -1;
            tileStates[12] = -1;
            tileStates[13] = -1;
            tileStates[14] = -1;
            tileStates[15] = -1;

            tiles[8].setVisibility(View.GONE);
            tiles[9].setVisibility(View.GONE);
            tiles[10].setVisibility(View.GONE);
            tiles[11].setVisibility(View.GONE);
            tiles[12].setVisibility(View.GONE);
            tiles[13].setVisibility(View.GONE);
            tiles[14].setVisibility(View.GONE);
            tiles[15].setVisibility(View.GONE);

            firstFreeIndex = 0;

        }else if(answerLength == 3) {

            tileStates[3] = -1;
            tileStates[4] = -1;
            tileStates[5] = -1;
            tileStates[6] = -1;
            tileStates[7] = -1;

            tiles[3].setVisibility(View.GONE);
            tiles[4].setVisibility(View.GONE);
            tiles[5].setVisibility(View.GONE);
            tiles[6].setVisibility(View.GONE);
            tiles[7].setVisibility(View.GONE);

            tileStates[8] = -1;
            tileStates[9] = -1;
            tileStates[10] = -1;
            tileStates[11] = -1;
            tileStates[12] = -1;
            tileStates[13] = -1;
            tileStates[14] = -1;
            tileStates[15] = -1;

            tiles[8].setVisibility(View.GONE);
            tiles[9].setVisibility(View.GONE);
            tiles[10].setVisibility(View.GONE);
            tiles[11].setVisibility(View.GONE);
            tiles[12].setVisibility(View.GONE);
            tiles[13].setVisibility(View.GONE);
            tiles[14].setVisibility(View.GONE);
            tiles[15].setVisibility(View.GONE);

            firstFreeIndex = 0;

        }else if(answerLength == 4){

            tileStates[4] = -1;
            tileStates[5] = -1;
            tileStates[6] = -1;
            tileStates[7] = -1;

            tiles[4].setVisibility(View.GONE);
            tiles[5].setVisibility(View.GONE);
            tiles[6].setVisibility(View.GONE);
            tiles[7].setVisibility(View.GONE);

            tileStates[8] = -1;
            tileStates[9] = -1;
            tileStates[10] = -1;
            tileStates[11] = -1;
            tileStates[12] = -1;
            tileStates[13] = -1;
            tileStates[14] = -1;
            tileStates[15] = -1;

            tiles[8].setVisibility(View.GONE);
            tiles[9].setVisibility(View.GONE);
            tiles[10].setVisibility(View.GONE);
            tiles[11].setVisibility(View.GONE);
            tiles[12].setVisibility(View.GONE);
            tiles[13].setVisibility(View.GONE);
            tiles[14].setVisibility(View.GONE);
            tiles[15].setVisibility(View.GONE);

            firstFreeIndex = 0;

        }else if(answerLength == 5){

            tileStates[5] = -1;
            tileStates[6] = -1;
            tileStates[7] = -1;

            tiles[5].setVisibility(View.GONE);
            tiles[6].setVisibility(View.GONE);
            tiles[7].setVisibility(View.GONE);

            tileStates[8] = -1;
            tileStates[9] = -1;
            tileStates[10] = -1;
            tileStates[11] = -1;
            tileStates[12] = -1;
            tileStates[13] = -1;
            tileStates[14] = -1;
            tileStates[15] = -1;

            tiles[8].setVisibility(View.GONE);
            tiles[9].setVisibility(View.GONE);
            tiles[10].setVisibility(View.GONE);
            tiles[11].setVisibility(View.GONE);
            tiles[12].setVisibility(View.GONE);
            tiles[13].setVisibility(View.GONE);
            tiles[14].setVisibility(View.GONE);
            tiles[15].setVisibility(View.GONE);

            firstFreeIndex = 0;

        }else if(answerLength == 6){

            tileStates[6] = -1;
            tileStates[7] = -1;

            tiles[6].setVisibility(View.GONE);
            tiles[7].setVisibility(View.GONE);

            tileStates[8] = -1;
            tileStates[9] = -1;
            tileStates[10] = -1;
            tileStates[11] = -1;
            tileStates[12] = -1;
            tileStates[13] = -1;
            tileStates[14] = -1;
            tileStates[15] = -1;

            tiles[8].setVisibility(View.GONE);
            tiles[9].setVisibility(View.GONE);
            tiles[10].setVisibility(View.GONE);
            tiles[11].setVisibility(View.GONE);
            tiles[12].setVisibility(View.GONE);
            tiles[13].setVisibility(View.GONE);
            tiles[14].setVisibility(View.GONE);
            tiles[15].setVisibility(View.GONE);

            firstFreeIndex = 0;

        }else if(answerLength == 7){

            tileStates[7] = -1;

            tiles[7].setVisibility(View.GONE);

            tileStates[8] = -1;
            tileStates[9] = -1;
            tileStates[10] = -1;
            tileStates[11] = -1;
            tileStates[12] = -1;
            tileStates[13] = -1;
            tileStates[14] = -1;
            tileStates[15] = -1;

            tiles[8].setVisibility(View.GONE);
            tiles[9].setVisibility(View.GONE);
            tiles[10].setVisibility(View.GONE);
            tiles[11].setVisibility(View.GONE);
            tiles[12].setVisibility(View.GONE);
            tiles[13].setVisibility(View.GONE);
            tiles[14].setVisibility(View.GONE);
            tiles[15].setVisibility(View.GONE);

            firstFreeIndex = 0;

        }else if(answerLength == 8) {

            tileStates[8] = -1;
            tileStates[9] = -1;
            tileStates[10] = -1;
            tileStates[11] = -1;
            tileStates[12] = -1;
            tileStates[13] = -1;
            tileStates[14] = -1;
            tileStates[15] = -1;


            tiles[8].setVisibility(View.GONE);
            tiles[9].setVisibility(View.GONE);
            tiles[10].setVisibility(View.GONE);
            tiles[11].setVisibility(View.GONE);
            tiles[12].setVisibility(View.GONE);
            tiles[13].setVisibility(View.GONE);
            tiles[14].setVisibility(View.GONE);
            tiles[15].setVisibility(View.GONE);

            firstFreeIndex = 0;

        } else if(answerLength == 9){

            tileStates[9] = -1;
            tileStates[10] = -1;
            tileStates[11] = -1;
            tileStates[12] = -1;
            tileStates[13] = -1;
            tileStates[14] = -1;
            tileStates[15] = -1;


            tiles[9].setVisibility(View.GONE);
            tiles[10].setVisibility(View.GONE);
            tiles[11].setVisibility(View.GONE);
            tiles[12].setVisibility(View.GONE);
            tiles[13].setVisibility(View.GONE);
            tiles[14].setVisibility(View.GONE);
            tiles[15].setVisibility(View.GONE);

            firstFreeIndex = 0;

        } else if(answerLength == 10){

            tileStates[10] = -1;
            tileStates[11] = -1;
            tileStates[12] = -1;
            tileStates[13] = -1;
            tileStates[14] = -1;
            tileStates[15] = -1;


            tiles[10].setVisibility(View.GONE);
            tiles[11].setVisibility(View.GONE);
            tiles[12].setVisibility(View.GONE);
            tiles[13].setVisibility(View.GONE);
            tiles[14].setVisibility(View.GONE);
            tiles[15].setVisibility(View.GONE);

            firstFreeIndex = 0;

        } else if(answerLength == 11){

            tileStates[11] = -1;
            tileStates[12] = -1;
            tileStates[13] = -1;
            tileStates[14] = -1;
            tileStates[15] = -1;

            tiles[11].setVisibility(View.GONE);
            tiles[12].setVisibility(View.GONE);
            tiles[13].setVisibility(View.GONE);
            tiles[14].setVisibility(View.GONE);
            tiles[15].setVisibility(View.GONE);

            firstFreeIndex = 0;

        } else if(answerLength == 12){

            tileStates[12] = -1;
            tileStates[13] = -1;
            tileStates[14] = -1;
            tileStates[15] = -1;

            tiles[12].setVisibility(View.GONE);
            tiles[13].setVisibility(View.GONE);
            tiles[14].setVisibility(View.GONE);
            tiles[15].setVisibility(View.GONE);

            firstFreeIndex = 0;

        } else if(answerLength == 13){

            tileStates[13] = -1;
            tileStates[14] = -1;
            tileStates[15] = -1;


            tiles[13].setVisibility(View.GONE);
            tiles[14].setVisibility(View.GONE);
            tiles[15].setVisibility(View.GONE);

            firstFreeIndex = 0;

        } else if(answerLength == 14){

            tileStates[14] = -1;
            tileStates[15] = -1;


            tiles[14].setVisibility(View.GONE);
            tiles[15].setVisibility(View.GONE);

            firstFreeIndex = 0;

        }else if(answerLength == 15){

            // A 15-letter answer hides only the last tile; a 16-letter answer needs no branch
            // because every tile is used.
            tileStates[15] = -1;


            tiles[15].setVisibility(View.GONE);

            firstFreeIndex = 0;

        }
    }
}
