package com.melvirex.dragonoverseer;

import java.util.Random;

public class RandomUtils {

    /**
     * Returns n random letters and digits (no ':', so it can travel as a request field).
     */
    public static String generate(int n) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < n; i++) {
            result.append(chars.charAt(random.nextInt(chars.length())));
        }
        return result.toString();
    }
}
