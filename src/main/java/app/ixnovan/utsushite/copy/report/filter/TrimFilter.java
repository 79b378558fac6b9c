/*
 * Strips leading and trailing whitespace from each word's text while keeping its per-character
 * scores aligned with the characters that remain. When anything is stripped, the word score is
 * recalculated from those scores. Words are changed in place, and none is removed from the list.
 * Null words and words with null text are skipped.
 */
package app.ixnovan.utsushite.copy.report.filter;

import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.report.RecognizeReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrimFilter implements Filter{

    private static final String tag = TrimFilter.class.getSimpleName();

    @Override
    public RecognizeReport apply(RecognizeReport report, FilterConfig config) {
        Logger.verbose(tag, "filter is called. report=" + report);
        if(report==null) {
            Logger.error(tag, " Target is null.");
        } else {
            List<RecognizeWord> words = report.getWords();
            // A for-each loop is fine here because only the word objects change, never the list's
            // structure.
            for(RecognizeWord word:words) {
                Logger.verbose(tag, "Trim start.... word:" + word);
                if(word == null) {
                    Logger.verbose(tag, "Trim end.... word is null.");
                    continue;
                }
                String text = word.getText();
                if(text==null) {
                    Logger.verbose(tag, "Trim end.... text is null.");
                    continue;
                }

                // Precondition: there is one score per text character. Scores are removed by
                // position alongside characters, so a shorter array makes arrScores.remove throw
                // IndexOutOfBoundsException.
                int [] wordScores = word.getCharScores();
                int length = text.length();

                // copy from word scores to:arrScores
                List<Integer> arrScores = new ArrayList<>();
                for(int score:wordScores) {
                    arrScores.add(score);
                }

                // setup text buffer
                StringBuilder trimText = new StringBuilder(text);

                //Trim start
                Logger.verbose(tag, " Org text  =" + text);
                Logger.verbose(tag, " Org scores=" + Arrays.toString(wordScores));
                Logger.verbose(tag, " Org score =" + word.getScore());
                boolean modified = false;
                int scoreSum = 0;

                // scanning forward
                int index = 0;
                // Each step deletes position 0 from the buffer while index walks the original
                // text, which keeps the two in step. An all-whitespace text is emptied here.
                while(index<length && Character.isWhitespace(text.charAt(index))) {
                    trimText.deleteCharAt(0);
                    arrScores.remove(0);
                    index++;
                    modified = true;
                }

                // scanning backward
                index = trimText.length()-1;
                // The backward scan reads the front-trimmed text. If the forward scan emptied it,
                // index starts at -1 and this loop is skipped.
                String trimmedString = trimText.toString();
                while(index>=0 && Character.isWhitespace(trimmedString.charAt(index))) {
                    trimText.deleteCharAt(trimText.length()-1);
                    arrScores.remove(arrScores.size()-1);
                    index--;
                    modified = true;
                }

                // if modified, update word.
                if(modified) {
                    // The new score is the truncated mean of the remaining character scores: " ab
                    // " with [10,80,90,20] becomes "ab" with [80,90] and score 85. Words with
                    // nothing to trim keep their original score.
                    word.setText(trimText.toString());
                    wordScores = new int[arrScores.size()];
                    for(int ii=0;ii<wordScores.length;ii++) {
                        wordScores[ii] = arrScores.get(ii);
                        scoreSum += wordScores[ii];
                    }
                    word.setCharScores(wordScores);
                    if(wordScores.length!=0) {
                        word.setScore(scoreSum / wordScores.length);
                    } else {
                        word.setScore(0); // no text.
                    }
                    Logger.verbose(tag, " Trim text  =" + word.getText());
                    Logger.verbose(tag, " Trim scores=" + Arrays.toString(word.getCharScores()));
                    Logger.verbose(tag, " Trim score =" + word.getScore());
                } else {
                    Logger.verbose(tag, " No modify...");
                }
                Logger.verbose(tag, "Trim end.... ");
            }
            Logger.verbose(tag, "filter is end.");
        }
        return report;
    }

}
