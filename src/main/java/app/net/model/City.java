package app.net.model;

/**
 * A row of the country picker: a country with its dialing code, or a one-letter group header
 * (null isoCode, code -1).
 */
public class City {
    /**
     * Country name, or the header letter.
     */
    public String name;
    /**
     * Lower-case ISO country letters, e.g. "cn"; null for a header.
     */
    public String isoCode;
    /**
     * Dialing code, e.g. 86; -1 for a header.
     */
    public int code;
    /**
     * Full pinyin of the name, matched by the picker's search; null when not known.
     */
    public String fullPy;

    /**
     * fullPy is left null; callers set it when the pinyin is known.
     */
    public City(String name, String isoCode, int code) {
        this.name = name;
        this.isoCode = isoCode;
        this.code = code;
    }

    /**
     * Headers are the only rows with code -1.
     */
    public boolean isCountry() {
        return code != -1;
    }
}
