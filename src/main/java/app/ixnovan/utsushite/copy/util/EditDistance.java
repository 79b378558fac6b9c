/*
 * Computes the Levenshtein distance, the fewest single-character insertions, deletions and
 * substitutions that turn lhs into rhs, by filling a full (m+1) by (n+1) table.
 */
package app.ixnovan.utsushite.copy.util;

/**
 * Utility class to calculate edit distance.
 */
public class EditDistance {
    public static int distance(final String lhs, final String rhs) {
        int[][] mat = new int[lhs.length() + 1][rhs.length() + 1];
        for (int i = 0; i <= lhs.length(); ++i) {
            // Row and column zero hold the cost of building a prefix from nothing, e.g. mat[3][0]
            // = 3 deletions.
            mat[i][0] = i;
        }
        for (int j = 0; j <= rhs.length(); ++j) {
            mat[0][j] = j;
        }
        for (int i = 1; i <= lhs.length(); ++i) {
            char ch1 = lhs.charAt(i - 1);
            for (int j = 1; j <= rhs.length(); ++j) {
                char ch2 = rhs.charAt(j - 1);
                int cost = ch1 == ch2 ? 0 : 1;
                int deletion = mat[i - 1][j] + 1;
                int insertion = mat[i][j - 1] + 1;
                int substitution = mat[i - 1][j - 1] + cost;
                mat[i][j] = Math.min(Math.min(deletion, insertion), substitution);
            }
        }
        // For "kitten" and "sitting" this is 3.
        return mat[lhs.length()][rhs.length()];
    }
}
