/*
 * Orders by kind: 0 orders effect file names by the number they start with, then by name; any
 * other kind orders camera Sizes by area.
 */
package comparator;

import android.util.Size;

import java.util.Comparator;

public final class SizeComparator implements Comparator<Object> {
    public final int kind;

    public SizeComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        if (kind == 0) {
            int byNumber = Long.compare(leadingNumber((String) a), leadingNumber((String) b));
            return byNumber != 0 ? byNumber : ((String) a).compareTo((String) b);
        }
        Size s1 = (Size) a;
        Size s2 = (Size) b;
        return Long.signum((long) s1.getWidth() * s1.getHeight() - (long) s2.getWidth() * s2.getHeight());
    }

    public static long leadingNumber(String name) {
        int end = 0;
        while (end < name.length() && end < 18 && Character.isDigit(name.charAt(end))) {
            end++;
        }
        return end == 0 ? Long.MAX_VALUE : Long.parseLong(name.substring(0, end));
    }
}
