/*
 * Builds a ten-tile letter board for a word game. setupWord records the word's length and has
 * fillGrid scatter the word's uppercased letters over random, distinct cells of a grid. fillGrid
 * then pads every empty cell with a random letter, and setupWord shows the first ten cells on the
 * buttons through displayLetters and returns the grid. fillGrid writes into letterPositions, which
 * setupWord sizes to the word beforehand, so that allocation has to happen before fillGrid runs.
 * Tile backgrounds depend on tier, examMode, diamond and suffix, which are fixed at construction,
 * and drawables are looked up by name through the context's resources.
 */
package app.wordgame;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

public class TileBoard
{
    private boolean examMode; //exam configuration
    private boolean diamond; //diamond configuration
    private Context context;
    /**
     * Sized to the word by setupWord. After fillGrid, entry i holds the grid index where the
     * word's i-th letter was put, e.g. {7, 2, 4} for a three-letter word placed at cells 7, 2 and
     * 4.
     */
    private int[] letterPositions; //where letters need to go
    private int wordLength;
    /**
     * fillGrid indexes this with a random value from 0 to 25, so the order maps an index to a
     * letter: index 13 gives 'N'.
     */
    final char[] alphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
            'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    /**
     * Must equal the alphabet array's length, because fillGrid uses it to bound the random index
     * into alphabet; a larger value could index past the array's end.
     */
    final int alphabetSize = 26; //alphabet size
    /**
     * Matches the ten tile buttons. The grid is never shorter than this, and only its first ten
     * cells are ever displayed.
     */
    final int gridSize = 10; //grid size
    private int tileColor = 0xffd4d0d0; //tile color
    private String tier;
    private String suffix;

    /**
     * Only stores the styling inputs; no tile changes until displayLetters runs. tier must be
     * non-null, since displayLetters calls contains on it and a null tier throws
     * NullPointerException.
     */
    public TileBoard(boolean examMode, boolean diamond, Context context, String tier, String suffix)
    {
        this.examMode = examMode;
        this.diamond = diamond;
        this.context = context;
        this.tier = tier;
        this.suffix = suffix;
    }

    /**
     * letters must hold at least 10 entries, or an index past its end throws. Every tile is made
     * visible, given white text, and given a background drawable chosen by tier, examMode and
     * diamond.
     */
    public void displayLetters(char[] letters, Button tile0, Button tile1, Button tile2, Button tile3, Button tile4, Button tile5, Button tile6, Button tile7, Button tile8, Button tile9)
    {
        //display tile 0
        tile0.setText(""+letters[0]);
        // Set on every call, so the tile is shown whatever its earlier visibility was.
        tile0.setVisibility(View.VISIBLE);
        // White is the default text color for every background. Only the yellow exam branch below
        // changes it, so this call must come before that override.
        tile0.setTextColor(Color.WHITE);
        // A tier string containing bronze, silver or gold takes precedence over the examMode and
        // diamond flags. Because contains is used, the full tier string goes into the drawable
        // name, and the drawable "shape_square_" + tier + suffix must exist in the app's package.
        // If it does not, getIdentifier returns 0.
        if(tier.contains("bronze") || tier.contains("silver") || tier.contains("gold")){
            tile0.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_"+tier+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }
        else if(examMode)
        {
            // diamond is checked only when examMode is true. A diamond flag without examMode gets
            // the red background.
            if(diamond)
            {
                tile0.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_diamond"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
            }
            else
            {
                tile0.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_yellow"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));//yellow drawable
                // The only place the text color changes, replacing the white set above; tier,
                // diamond and red backgrounds all keep white text.
                tile0.setTextColor(Color.BLACK);
            }
        }
        else
            tile0.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_red"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));//red drawable

        //display tile 1
        tile1.setText(""+letters[1]);
        // Tiles 1 to 9 repeat tile 0's steps with letters[1] to letters[9], so a change to the
        // styling rules has to be made in all ten blocks or the tiles will disagree.
        tile1.setVisibility(View.VISIBLE);
        tile1.setTextColor(Color.WHITE);

        // The tier test is re-evaluated for each tile, but it gives the same result for all ten,
        // because tier is not changed inside this method.
        if(tier.contains("bronze") || tier.contains("silver") || tier.contains("gold")){
            tile1.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_"+tier+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }
        else if(examMode)
        {
            if(diamond)
            {
                tile1.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_diamond"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
            }
            else {
                tile1.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_yellow"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
                tile1.setTextColor(Color.BLACK);
            }
        }
        else
            tile1.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_red"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));

        //display tile 2
        tile2.setText(""+letters[2]);
        tile2.setVisibility(View.VISIBLE);
        tile2.setTextColor(Color.WHITE);

        if(tier.contains("bronze") || tier.contains("silver") || tier.contains("gold")){
            tile2.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_"+tier+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }
        else if(examMode)
        {
            if(diamond)
            {
                tile2.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_diamond"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
            }
            else {
                tile2.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_yellow"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
                tile2.setTextColor(Color.BLACK);
            }
        }
        else {
            tile2.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_red"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }

        //display tile 3
        tile3.setText(""+letters[3]);
        tile3.setVisibility(View.VISIBLE);
        tile3.setTextColor(Color.WHITE);

        if(tier.contains("bronze") || tier.contains("silver") || tier.contains("gold")){
            tile3.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_"+tier+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }
        else if(examMode)
        {
            if(diamond)
            {
                tile3.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_diamond"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
            }
            else
            {
                tile3.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_yellow"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
                tile3.setTextColor(Color.BLACK);
            }
        }
        else {
            tile3.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_red"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }

        //display tile 4
        tile4.setText(""+letters[4]);
        tile4.setVisibility(View.VISIBLE);
        tile4.setTextColor(Color.WHITE);

        if(tier.contains("bronze") || tier.contains("silver") || tier.contains("gold")){
            tile4.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_"+tier+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }
        else if(examMode)
        {
            if(diamond)
            {
                tile4.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_diamond"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
            }
            else {
                tile4.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_yellow"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
                tile4.setTextColor(Color.BLACK);
            }
        }
        else {
            tile4.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_red"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }

        //display tile 5
        tile5.setText(""+letters[5]);
        tile5.setVisibility(View.VISIBLE);
        tile5.setTextColor(Color.WHITE);

        if(tier.contains("bronze") || tier.contains("silver") || tier.contains("gold")){
            tile5.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_"+tier+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }
        else if(examMode)
        {
            if(diamond)
            {
                tile5.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_diamond"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
            }
            else {
                tile5.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_yellow"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
                tile5.setTextColor(Color.BLACK);
            }
        }
        else {
            tile5.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_red"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }

        //display tile 6
        tile6.setText(""+letters[6]);
        tile6.setVisibility(View.VISIBLE);
        tile6.setTextColor(Color.WHITE);

        if(tier.contains("bronze") || tier.contains("silver") || tier.contains("gold")){
            tile6.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_"+tier+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }
        else if(examMode)
        {
            if(diamond)
            {
                tile6.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_diamond"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
            }
            else {
                tile6.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_yellow"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
                tile6.setTextColor(Color.BLACK);
            }
        }
        else {
            tile6.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_red"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }

        //display tile 7
        tile7.setText(""+letters[7]);
        tile7.setVisibility(View.VISIBLE);
        tile7.setTextColor(Color.WHITE);

        if(tier.contains("bronze") || tier.contains("silver") || tier.contains("gold")){
            tile7.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_"+tier+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }
        else if(examMode)
        {
            if(diamond)
            {
                tile7.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_diamond"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
            }
            else {
                tile7.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_yellow"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
                tile7.setTextColor(Color.BLACK);
            }
        }
        else {
            tile7.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_red"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }

        //display tile 8
        tile8.setText(""+letters[8]);
        tile8.setVisibility(View.VISIBLE);
        tile8.setTextColor(Color.WHITE);

        if(tier.contains("bronze") || tier.contains("silver") || tier.contains("gold")){
            tile8.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_"+tier+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }
        else if(examMode)
        {
            if(diamond)
            {
                tile8.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_diamond"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
            }
            else {
                tile8.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_yellow"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
                tile8.setTextColor(Color.BLACK);
            }
        }
        else {
            tile8.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_red"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }

        //display tile 9
        tile9.setText(""+letters[9]);
        tile9.setVisibility(View.VISIBLE);
        tile9.setTextColor(Color.WHITE);

        if(tier.contains("bronze") || tier.contains("silver") || tier.contains("gold")){
            tile9.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_"+tier+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }
        else if(examMode)
        {
            if(diamond)
            {
                tile9.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_diamond"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
            }
            else {
                tile9.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_yellow"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
                // Last tile. When the word is longer than ten letters, the grid has more than ten
                // cells, and letters past index 9 are never shown.
                tile9.setTextColor(Color.BLACK);
            }
        }
        else {
            tile9.setBackgroundResource(context.getResources().getIdentifier("@drawable/shape_square_red"+""+suffix, "drawable", context.getApplicationContext().getPackageName()));
        }
    }

    /**
     * Returns the same array displayLetters used, of length max(10, word length). word must be
     * non-null, because its length is read first.
     */
    public char[] setupWord(String word, Button tile0, Button tile1, Button tile2, Button tile3, Button tile4, Button tile5, Button tile6, Button tile7, Button tile8, Button tile9)
    {
        wordLength = word.length();
        // A fresh array on each call, so positions left from a previous word are dropped. It must
        // exist before fillGrid, which stores into it without allocating.
        letterPositions = new int[wordLength];
        // Calling fillGrid directly, before any setupWord call, leaves letterPositions null and
        // makes the first placement throw NullPointerException.
        char[] letters = fillGrid(word); //creates list of letters
        //set the word on the grid visually here
        //letters is grid
        displayLetters(letters, tile0, tile1, tile2, tile3, tile4, tile5, tile6, tile7, tile8, tile9);
        return letters;
    }

    //fill in the grid using A-Z and puts the word's letters in random positions
    public char[] fillGrid(String word)
    {
        // Cells start as the character '0', an empty marker that no filler letter from alphabet
        // can equal. The grid length is gridSize for words of up to ten letters, otherwise the
        // word's length: a 4-letter word gets 10 cells, a 12-letter word gets 12.
        char[] grid;
        if(word.length()<=gridSize) {
            grid = new char[gridSize];
            for (int i = 0; i < gridSize; i++)
                grid[i] = '0'; //0 means nothing is there yet
        }
        else
        {
            grid = new char[word.length()];
            for (int i = 0; i < word.length(); i++)
                grid[i] = '0';
        }
        // Uppercased so that placed letters match the uppercase filler alphabet. Placement below
        // indexes this array by the same i as the word.
        char[] wordArray = word.toUpperCase().toCharArray();
        //randomize the positions
        int randomNumber;
        // Mirrors the grid length chosen above and bounds the random indexes, so every pick lands
        // inside the array.
        int gridLength = gridSize;
        if(word.length() > gridSize)
            gridLength = word.length();
        for(int i = 0; i < word.length(); i++){
            // Math.random returns a value in [0, 1), so the index runs from 0 to gridLength - 1;
            // with 10 cells, 0.73 gives floor(7.3) = 7.
            randomNumber = (int)Math.floor(Math.random()*gridLength);
            if(grid[randomNumber] != '0') {
                // Undoes the loop's i++, so the same letter is retried. The word never has more
                // letters than the grid has cells, so a free cell always remains. For the last
                // letter of a ten-letter word, each try finds that cell with probability 1/10.
                i--;
                //try again until we find an empty spot
            }
            else {
                //found a random position on the grid
                letterPositions[i] = randomNumber;
                // Writing the letter marks the cell as used, so later letters can't take it. Each
                // letter therefore gets its own cell, and letterPositions holds no duplicate
                // indexes.
                grid[randomNumber] = wordArray[i];
            }
        }

        //fill in any gaps in the grid
        for(int i = 0; i < gridSize; i++){
            // Only the first gridSize cells are scanned. When the word is longer than ten letters,
            // every cell already holds a word letter, so no empty cell is left unfilled.
            if(grid[i] == '0') {
                // Each filler is an independent pick, e.g. 0.5 * 26 = 13 gives alphabet[13], 'N'.
                // Fillers may repeat one another or a letter of the word, so a word letter's cell
                // is known only through letterPositions.
                randomNumber = (int) Math.floor(Math.random() * alphabetSize);
                grid[i] = alphabet[randomNumber];
            }
        }

        // The same array that letterPositions indexes into. setupWord passes it to displayLetters
        // and then hands it back to its caller.
        return grid;
    }

}
