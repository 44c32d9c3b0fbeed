package app.codec2;

/**
 * Constant names are continent codes, distinct from the country codes used as map keys.
 */
public enum Continent {

    /**
     * Africa
     */
    AF,

    /**
     * Antarctica
     */
    AN,

    /**
     * Asia
     */
    AS,

    /**
     * Europe
     */
    EU,

    /**
     * North America
     */
    NA,

    /**
     * Oceania
     */
    OC,

    /**
     * South America
     */
    SA
}
