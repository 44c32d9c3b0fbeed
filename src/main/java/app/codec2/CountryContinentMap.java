/*
 * Fills a hash map at construction with fixed pairs from two-letter upper-case country codes to
 * the Continent each is grouped under, so a lookup returns that continent or null for an unlisted
 * code. A key holds only one value, and keys compare with String.equals, so lower-case codes find
 * nothing. After construction it stays an ordinary mutable HashMap.
 */
package app.codec2;

import java.util.HashMap;

/**
 * A mapping of country codes to continent codes.
 */
final class CountryContinentMap extends HashMap<String, Continent> {

    /**
     * All entries are added here in one pass; a key listed twice would keep only its last put,
     * since HashMap.put overwrites.
     */
    CountryContinentMap() {

        // Keys are country codes and values are continent constants; the same two letters can
        // appear as both with unrelated meanings, as the entries keyed AS, AN, NA and SA below
        // show.
        put("AF", Continent.AS);
        put("AX", Continent.EU);
        put("AL", Continent.EU);
        put("DZ", Continent.AF);
        // Key AS is a country code and maps to Oceania, not to the Continent.AS constant of the
        // same letters.
        put("AS", Continent.OC);
        put("AD", Continent.EU);
        put("AO", Continent.AF);
        put("AI", Continent.NA);
        // AQ is one of the codes placed under Antarctica; BV, TF, HM and GS below are grouped
        // there too.
        put("AQ", Continent.AN);
        put("AG", Continent.NA);
        put("AR", Continent.SA);
        put("AM", Continent.AS);
        put("AW", Continent.NA);
        put("AU", Continent.OC);
        put("AT", Continent.EU);
        put("AZ", Continent.AS);
        put("BS", Continent.NA);
        put("BH", Continent.AS);
        put("BD", Continent.AS);
        put("BB", Continent.NA);
        put("BY", Continent.EU);
        put("BE", Continent.EU);
        put("BZ", Continent.NA);
        put("BJ", Continent.AF);
        put("BM", Continent.NA);
        put("BT", Continent.AS);
        put("BO", Continent.SA);
        put("BA", Continent.EU);
        put("BW", Continent.AF);
        put("BV", Continent.AN);
        put("BR", Continent.SA);
        put("IO", Continent.AS);
        put("BN", Continent.AS);
        put("BG", Continent.EU);
        put("BF", Continent.AF);
        put("BI", Continent.AF);
        put("KH", Continent.AS);
        put("CM", Continent.AF);
        put("CA", Continent.NA);
        put("CV", Continent.AF);
        put("KY", Continent.NA);
        put("CF", Continent.AF);
        put("TD", Continent.AF);
        put("CL", Continent.SA);
        put("CN", Continent.AS);
        put("CX", Continent.AS);
        put("CC", Continent.AS);
        put("CO", Continent.SA);
        put("KM", Continent.AF);
        put("CD", Continent.AF);
        put("CG", Continent.AF);
        put("CK", Continent.OC);
        put("CR", Continent.NA);
        put("CI", Continent.AF);
        put("HR", Continent.EU);
        put("CU", Continent.NA);
        // Only one continent can be stored per key, so codes that could fit more than one
        // grouping, like CY here and RU and TR below, each get a single fixed choice.
        put("CY", Continent.EU);
        put("CZ", Continent.EU);
        put("DK", Continent.EU);
        put("DJ", Continent.AF);
        put("DM", Continent.NA);
        put("DO", Continent.NA);
        put("EC", Continent.SA);
        put("EG", Continent.AF);
        put("SV", Continent.NA);
        put("GQ", Continent.AF);
        put("ER", Continent.AF);
        put("EE", Continent.EU);
        put("ET", Continent.AF);
        put("FO", Continent.EU);
        put("FK", Continent.SA);
        put("FJ", Continent.OC);
        put("FI", Continent.EU);
        put("FR", Continent.EU);
        put("GF", Continent.SA);
        put("PF", Continent.OC);
        // TF sits under Antarctica rather than with Europe or Africa, alongside AQ.
        put("TF", Continent.AN);
        put("GA", Continent.AF);
        put("GM", Continent.AF);
        put("GE", Continent.AS);
        put("DE", Continent.EU);
        put("GH", Continent.AF);
        put("GI", Continent.EU);
        put("GR", Continent.EU);
        put("GL", Continent.NA);
        put("GD", Continent.NA);
        put("GP", Continent.NA);
        put("GU", Continent.OC);
        put("GT", Continent.NA);
        put("GG", Continent.EU);
        put("GN", Continent.AF);
        put("GW", Continent.AF);
        put("GY", Continent.SA);
        put("HT", Continent.NA);
        put("HM", Continent.AN);
        // VA is grouped with Europe; the order of these puts has no effect on lookups, since
        // HashMap keeps no insertion order.
        put("VA", Continent.EU);
        put("HN", Continent.NA);
        put("HK", Continent.AS);
        put("HU", Continent.EU);
        put("IS", Continent.EU);
        put("IN", Continent.AS);
        put("ID", Continent.AS);
        put("IR", Continent.AS);
        put("IQ", Continent.AS);
        put("IE", Continent.EU);
        put("IM", Continent.EU);
        put("IL", Continent.AS);
        put("IT", Continent.EU);
        put("JM", Continent.NA);
        put("JP", Continent.AS);
        put("JE", Continent.EU);
        put("JO", Continent.AS);
        put("KZ", Continent.AS);
        put("KE", Continent.AF);
        put("KI", Continent.OC);
        put("KP", Continent.AS);
        put("KR", Continent.AS);
        put("KW", Continent.AS);
        put("KG", Continent.AS);
        put("LA", Continent.AS);
        put("LV", Continent.EU);
        put("LB", Continent.AS);
        put("LS", Continent.AF);
        put("LR", Continent.AF);
        put("LY", Continent.AF);
        put("LI", Continent.EU);
        put("LT", Continent.EU);
        put("LU", Continent.EU);
        put("MO", Continent.AS);
        put("MK", Continent.EU);
        put("MG", Continent.AF);
        put("MW", Continent.AF);
        put("MY", Continent.AS);
        put("MV", Continent.AS);
        put("ML", Continent.AF);
        put("MT", Continent.EU);
        put("MH", Continent.OC);
        put("MQ", Continent.NA);
        put("MR", Continent.AF);
        put("MU", Continent.AF);
        // YT, and RE further below, are grouped under Africa.
        put("YT", Continent.AF);
        put("MX", Continent.NA);
        put("FM", Continent.OC);
        put("MD", Continent.EU);
        put("MC", Continent.EU);
        put("MN", Continent.AS);
        put("ME", Continent.EU);
        put("MS", Continent.NA);
        put("MA", Continent.AF);
        put("MZ", Continent.AF);
        put("MM", Continent.AS);
        // Key NA maps to Africa; it is a country code, unrelated to the North America constant.
        put("NA", Continent.AF);
        put("NR", Continent.OC);
        put("NP", Continent.AS);
        // Key AN maps to North America; it must not be read as the Antarctica constant.
        put("AN", Continent.NA);
        put("NL", Continent.EU);
        put("NC", Continent.OC);
        put("NZ", Continent.OC);
        put("NI", Continent.NA);
        put("NE", Continent.AF);
        put("NG", Continent.AF);
        put("NU", Continent.OC);
        put("NF", Continent.OC);
        put("MP", Continent.OC);
        put("NO", Continent.EU);
        put("OM", Continent.AS);
        put("PK", Continent.AS);
        put("PW", Continent.OC);
        put("PS", Continent.AS);
        put("PA", Continent.NA);
        put("PG", Continent.OC);
        put("PY", Continent.SA);
        put("PE", Continent.SA);
        put("PH", Continent.AS);
        put("PN", Continent.OC);
        put("PL", Continent.EU);
        put("PT", Continent.EU);
        put("PR", Continent.NA);
        put("QA", Continent.AS);
        put("RE", Continent.AF);
        put("RO", Continent.EU);
        // RU is placed under Europe and TR below under Asia; changing either moves every lookup of
        // that code.
        put("RU", Continent.EU);
        put("RW", Continent.AF);
        put("SH", Continent.AF);
        put("KN", Continent.NA);
        put("LC", Continent.NA);
        put("PM", Continent.NA);
        put("VC", Continent.NA);
        put("WS", Continent.OC);
        put("SM", Continent.EU);
        put("ST", Continent.AF);
        // Key SA maps to Asia, not to South America.
        put("SA", Continent.AS);
        put("SN", Continent.AF);
        put("RS", Continent.EU);
        put("SC", Continent.AF);
        put("SL", Continent.AF);
        put("SG", Continent.AS);
        put("SK", Continent.EU);
        put("SI", Continent.EU);
        put("SB", Continent.OC);
        put("SO", Continent.AF);
        put("ZA", Continent.AF);
        // GS also maps to Antarctica.
        put("GS", Continent.AN);
        put("ES", Continent.EU);
        put("LK", Continent.AS);
        put("SD", Continent.AF);
        put("SR", Continent.SA);
        put("SJ", Continent.EU);
        put("SZ", Continent.AF);
        put("SE", Continent.EU);
        // CH, the code behind CountryCode.DEFAULT, resolves to Europe.
        put("CH", Continent.EU);
        put("SY", Continent.AS);
        put("TW", Continent.AS);
        put("TJ", Continent.AS);
        put("TZ", Continent.AF);
        put("TH", Continent.AS);
        put("TL", Continent.AS);
        put("TG", Continent.AF);
        put("TK", Continent.OC);
        put("TO", Continent.OC);
        put("TT", Continent.NA);
        put("TN", Continent.AF);
        put("TR", Continent.AS);
        put("TM", Continent.AS);
        put("TC", Continent.NA);
        put("TV", Continent.OC);
        put("UG", Continent.AF);
        put("UA", Continent.EU);
        put("AE", Continent.AS);
        put("GB", Continent.EU);
        // UM maps to Oceania while US just below maps to North America; the two keys are separate
        // entries with different continents.
        put("UM", Continent.OC);
        put("US", Continent.NA);
        put("UY", Continent.SA);
        put("UZ", Continent.AS);
        put("VU", Continent.OC);
        put("VE", Continent.SA);
        put("VN", Continent.AS);
        put("VG", Continent.NA);
        put("VI", Continent.NA);
        put("WF", Continent.OC);
        put("EH", Continent.AF);
        put("YE", Continent.AS);
        put("ZM", Continent.AF);
        // Any code not listed here makes get return null, so callers of this map need their own
        // fallback.
        put("ZW", Continent.AF);
    }
}
