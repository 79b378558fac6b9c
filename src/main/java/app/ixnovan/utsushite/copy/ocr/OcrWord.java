/*
 * Holds one recognized word: its text, overall score, per-character scores and bounding box, all
 * set once in the constructor with no setters.
 */
package app.ixnovan.utsushite.copy.ocr;

public class OcrWord {

    private String text;
    private int score;
    private Rect2 bounds;
    private int[] charScores;

    public OcrWord(String txt, int score, int[] chScores, Rect2 bounds) {
        this.text = txt;
        this.score = score;
        this.bounds = bounds;
        this.charScores = chScores;
    }

    public String getText() {
        return text;
    }

    public int getScore() {
        return score;
    }

    /**
     * Returns the same array that was passed to the constructor, not a copy.
     */
    public int[] getCharScores() {
        return charScores;
    }

    public Rect2 getBounds() {
        return bounds;
    }
}
