/*
 * Stand-in for starwave.util.regexp.MalformedRegexpException: thrown by the Regexp stand-in when
 * a pattern does not compile.
 */
package starwave.util.regexp;

public class MalformedRegexpException extends Exception {
    public MalformedRegexpException(String msg) {
        super(msg);
    }
}
