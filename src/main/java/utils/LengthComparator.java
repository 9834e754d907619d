package utils;

import java.util.Comparator;

// Orders strings by length, shortest first.
public class LengthComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        // Equal lengths compare as 0, so a stable sort keeps their order. A null string throws.
        return Integer.compare(a.length(), b.length());
    }
}
