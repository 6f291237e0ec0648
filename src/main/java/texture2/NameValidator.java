/*
 * Accepts a name only if it has at most 200 characters, uses only ASCII letters, digits, "_" and
 * ".", contains at least one dot, and has a letter before any digit or underscore in each
 * dot-separated part.
 */
package texture2;

public abstract class NameValidator {
    public static boolean isValidName(String name) {
        try {
            int len = name.length();
            if (len > 200) {
                return false;
            }
            boolean hasDot = false;
            boolean atBoundary = true; // true at the start and right after a ".", where digits and "_" are rejected

            for (int i = 0; i < len; i++) {
                char ch = name.charAt(i);

                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
                    atBoundary = false;
                } else if ((ch >= '0' && ch <= '9') || ch == '_') {
                    if(atBoundary){
                        return false;
                    }
                } else if(ch == '.') {
                    hasDot = true;
                    atBoundary = true;
                } else {
                    return false;
                }
            }
            // For example, "tex_1.png" passes, while "1tex.png" and "tex._a" fail, and "readme"
            // fails for lacking a dot. "a..b" and "a." pass.
            return hasDot;
        } catch (Throwable e) {
            Logger.logException(e);
        }
        return false;
    }
}
