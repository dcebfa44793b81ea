/*
 * Two independent static escapers, each building a new string character by character. encode
 * leaves backslashes and '$' untouched, so outside text needs escape rather than encode. escape,
 * for its part, keeps control characters other than CR and LF, such as tab or NUL, as they are.
 */
package app.activation;

/**
 * Text forms of log pieces. encode makes any piece safe for the log sink (nb_16): null becomes
 * "null" and control characters other than newline and tab become \\uXXXX. escape is for text that
 * comes from outside (URLs, names): it also escapes the backslash, line breaks and '$', so such
 * text can neither end an entry nor start a new "$$" entry.
 */
public final class LogFormat {

    private LogFormat() {
    }

    public static String encode(String piece) {
        if (piece == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(piece.length());
        for (int i = 0; i < piece.length(); i++) {
            char c = piece.charAt(i);
            if (Character.isISOControl(c) && c != '\n' && c != '\t') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String escape(String raw) {
        if (raw == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // Each '$' gets a backslash, so "$$" becomes "\$\$" and can no longer match the
                // start of an entry.
                case '$': sb.append("\\$"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
