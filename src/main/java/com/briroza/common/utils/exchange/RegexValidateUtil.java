/*
 * Checks trimmed e-mail text for a local part, one @, dot-separated domain labels and a final
 * label of two or more letters.
 */
package com.briroza.common.utils.exchange;

import java.util.regex.Pattern;

public class RegexValidateUtil {

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}
