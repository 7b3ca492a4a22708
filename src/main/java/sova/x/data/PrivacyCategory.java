package sova.x.data;

import java.util.ArrayList;

/** A section of the privacy settings ("stories" ...): its id and the settings shown in it. */
public class PrivacyCategory {

    public String id;
    public String title;
    public ArrayList<PrivacySetting> settings = new ArrayList<>();
}
