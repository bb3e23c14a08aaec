package com.alvaza.util;

public class ScoreFormat {

    public static String display(float score) {
        // Whole scores are shown without a decimal part, so we return "37" for round numbers.
        if (score == Math.round(score)) {
            return "" + (int) score;
        }

        // Non-whole scores keep one rounded decimal, so 12.25 shows as "12.3".
        return "" + String.format("%.1f", score);
    }

}
