// Stand-in for Google Play services' Person: a profile built from a device account name. The
// given name is the part before '@'; there is no family name, gender or age range; the image is
// the platform's default picture; the id is derived from the account name.
package com.google.android.gms.plus.model.people;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public final class Person {

    private final Name name;
    private final Image image = new Image();
    private final String id;

    public Person(String accountName) {
        int at = accountName.indexOf('@');
        name = new Name(at < 0 ? accountName : accountName.substring(0, at));
        UUID uuid = UUID.nameUUIDFromBytes(accountName.getBytes(StandardCharsets.UTF_8));
        // Unlike a real profile id, this one comes only from the account name, so the same name
        // always gives the same non-negative number.
        id = Long.toString(uuid.getMostSignificantBits() & Long.MAX_VALUE);
    }

    public Name getName() {
        return name;
    }

    public Image getImage() {
        return image;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public boolean hasGender() {
        return false;
    }

    public int getGender() {
        return -1; // unknown
    }

    public boolean hasAgeRange() {
        return false;
    }

    public AgeRange getAgeRange() {
        return null;
    }

    public boolean hasId() {
        return true;
    }

    public String getId() {
        return id;
    }

    public static final class Name {

        private final String givenName;

        Name(String givenName) {
            this.givenName = givenName;
        }

        public boolean hasFamilyName() {
            return false;
        }

        public String getFamilyName() {
            return null;
        }

        public boolean hasGivenName() {
            return true;
        }

        public String getGivenName() {
            return givenName;
        }
    }

    public static final class Image {

        public boolean hasUrl() {
            return true;
        }

        public String getUrl() {
            return "android.resource://android/" + android.R.drawable.ic_menu_gallery + "?sz=50";
        }
    }

    public interface AgeRange {
        int getMax();

        int getMin();
    }
}
