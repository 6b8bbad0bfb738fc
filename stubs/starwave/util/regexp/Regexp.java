/*
 * Stand-in for the starwave.util.regexp package, which no package registry serves. It holds only
 * what FaceSelection calls and matches through java.util.regex.
 */
package starwave.util.regexp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Regexp {
    private Pattern _Pattern;

    private Regexp(Pattern pattern) {
        _Pattern = pattern;
    }

    public static Regexp compile(String expr) throws MalformedRegexpException {
        try {
            return new Regexp(Pattern.compile(expr));
        }
        catch (PatternSyntaxException e) {
            throw new MalformedRegexpException(e.getMessage());
        }
    }

    /** Returns the first match at or after start, or null. */
    public Object searchForward(String buffer, int start) {
        Matcher m = _Pattern.matcher(buffer);
        return m.find(start) ? m.toMatchResult() : null;
    }

    public String toString() {
        return _Pattern.pattern();
    }
}
