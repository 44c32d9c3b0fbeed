/*
 * Builds a fixed table from lowercase file extensions to MIME type strings, keeping only
 * extensions that Android's MimeTypeMap reports it does not know, and answers read-only lookups
 * from it. The shared instance is created when the class initializes. Its constructor passes each
 * MIME type, with its space-separated extensions, to putExtensions. That method asks the platform
 * map about each extension and stores the ones it lacks. When an extension is listed under two
 * types, the later call replaces the earlier value, so the order of calls in the constructor
 * settles conflicts. After construction the table is only read, by isKnownExtension and
 * getMimeType, and both match keys exactly and case-sensitively.
 */
package com.lanladex.android;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps file extensions to MIME types for extensions that the platform's
 * {@link MimeTypeMap} does not know.
 */
public final class MimeTypeRegistry {
    /**
     * Extension-to-type table filled once by the constructor and never changed afterwards. Its
     * keys are only those listed extensions that the platform map lacked at build time. A missing
     * key therefore means either the platform already knows the extension or it was never listed
     * here.
     */
    private final Map<String, String> mimeTypesByExtension;

    /**
     * Created eagerly during class initialization, so the first use of the class pays for one
     * platform lookup per listed extension, and every caller shares this one table.
     */
    private static final MimeTypeRegistry instance = new MimeTypeRegistry();

    /**
     * Private, so the table can only be reached through the shared instance. Registrations run in
     * source order. For an extension listed under two MIME types, the later call's type is the one
     * kept, provided the platform does not already know the extension.
     */
    private MimeTypeRegistry() {
        // Filled locally and assigned to the final field only after every registration below has
        // run.
        Map<String, String> map = new HashMap<String, String>();

        // Each call names one MIME type and a space-separated list of extensions. Every extension
        // becomes its own key pointing at that type, so one type may have many keys but a key
        // holds exactly one type.
        putExtensions(map, "application/andrew-inset", "ez");
        putExtensions(map, "application/annodex", "anx");
        putExtensions(map, "application/atom+xml", "atom");
        putExtensions(map, "application/atomcat+xml", "atomcat");
        putExtensions(map, "application/atomserv+xml", "atomsrv");
        putExtensions(map, "application/bbolin", "lin");
        putExtensions(map, "application/cap", "cap");
        // Splitting one type across two calls, as with cap and pcap, stores the same pairs as a
        // single call listing both extensions.
        putExtensions(map, "application/cap", "pcap");
        putExtensions(map, "application/cu-seeme", "cu");
        putExtensions(map, "application/davmount+xml", "davmount");
        putExtensions(map, "application/dsptype", "tsp");
        putExtensions(map, "application/ecmascript", "es");
        // The spl key is registered again under application/x-futuresplash further down. That
        // later put overwrites this value, so getMimeType("spl") yields the x- type whenever the
        // platform lacks spl.
        putExtensions(map, "application/futuresplash", "spl");
        putExtensions(map, "application/hta", "hta");
        putExtensions(map, "application/java-archive", "jar");
        putExtensions(map, "application/java-serialized-object", "ser");
        putExtensions(map, "application/java-vm", "class");
        putExtensions(map, "application/javascript", "js");
        putExtensions(map, "application/json", "json");
        putExtensions(map, "application/m3g", "m3g");
        putExtensions(map, "application/mac-binhex40", "hqx");
        // cpt is registered again under image/x-corelphotopaint in the image group, and that later
        // call replaces this entry, so this type is never what a cpt lookup returns.
        putExtensions(map, "application/mac-compactpro", "cpt");
        putExtensions(map, "application/mathematica", "nb");
        putExtensions(map, "application/mathematica", "nbp");
        putExtensions(map, "application/msaccess", "mdb");
        putExtensions(map, "application/msword", "doc");
        putExtensions(map, "application/msword", "dot");
        putExtensions(map, "application/mxf", "mxf");
        putExtensions(map, "application/octet-stream", "bin");
        putExtensions(map, "application/oda", "oda");
        putExtensions(map, "application/ogg", "ogx");
        // Four keys from one string: one, onetoc2, onetmp and onepkg all map to
        // application/onenote, each added only if the platform lacks it.
        putExtensions(map, "application/onenote", "one onetoc2 onetmp onepkg");
        putExtensions(map, "application/pdf", "pdf");
        putExtensions(map, "application/pgp-keys", "key");
        putExtensions(map, "application/pgp-signature", "pgp");
        putExtensions(map, "application/pics-rules", "prf");
        // Seven extensions from one string: split yields ps, ai, eps, epsi, epsf, eps2 and eps3.
        // Each is checked against the platform on its own, so some may be stored while others are
        // skipped.
        putExtensions(map, "application/postscript", "ps ai eps epsi epsf eps2 eps3");
        putExtensions(map, "application/rar", "rar");
        putExtensions(map, "application/rdf+xml", "rdf");
        putExtensions(map, "application/rss+xml", "rss");
        putExtensions(map, "application/rtf", "rtf");
        putExtensions(map, "application/sla", "stl");
        putExtensions(map, "application/smil", "smi smil");
        putExtensions(map, "application/xhtml+xml", "xhtml xht");
        putExtensions(map, "application/xml", "xml xsl xsd");
        putExtensions(map, "application/xspf+xml", "xspf");
        putExtensions(map, "application/zip", "zip");

        putExtensions(map, "application/vnd.android.package-archive", "apk");
        putExtensions(map, "application/vnd.cinderella", "cdy");
        putExtensions(map, "application/vnd.google-earth.kml+xml", "kml");
        putExtensions(map, "application/vnd.google-earth.kmz", "kmz");
        putExtensions(map, "application/vnd.mozilla.xul+xml", "xul");
        putExtensions(map, "application/vnd.ms-excel", "xls xlb xlt");
        // Values keep their mixed case, such as macroEnabled, because putExtensions stores the
        // string verbatim and getMimeType returns it unchanged.
        putExtensions(map, "application/vnd.ms-excel.addin.macroEnabled.12", "xlam");
        putExtensions(map, "application/vnd.ms-excel.sheet.binary.macroEnabled.12", "xlsb");
        putExtensions(map, "application/vnd.ms-excel.sheet.macroEnabled.12", "xlsm");
        putExtensions(map, "application/vnd.ms-excel.template.macroEnabled.12", "xltm");
        putExtensions(map, "application/vnd.ms-officetheme", "thmx");
        putExtensions(map, "application/vnd.ms-pki.seccat", "cat");
        putExtensions(map, "application/vnd.ms-powerpoint", "ppt pps");
        putExtensions(map, "application/vnd.ms-powerpoint.addin.macroEnabled.12", "ppam");
        putExtensions(map, "application/vnd.ms-powerpoint.presentation.macroEnabled.12", "pptm");
        putExtensions(map, "application/vnd.ms-powerpoint.slide.macroEnabled.12", "sldm");
        putExtensions(map, "application/vnd.ms-powerpoint.slideshow.macroEnabled.12", "ppsm");
        putExtensions(map, "application/vnd.ms-powerpoint.template.macroEnabled.12", "potm");
        putExtensions(map, "application/vnd.ms-word.document.macroEnabled.12", "docm");
        putExtensions(map, "application/vnd.ms-word.template.macroEnabled.12", "dotm");
        putExtensions(map, "application/vnd.oasis.opendocument.chart", "odc");
        putExtensions(map, "application/vnd.oasis.opendocument.database", "odb");
        putExtensions(map, "application/vnd.oasis.opendocument.formula", "odf");
        putExtensions(map, "application/vnd.oasis.opendocument.graphics", "odg");
        putExtensions(map, "application/vnd.oasis.opendocument.graphics-template", "otg");
        putExtensions(map, "application/vnd.oasis.opendocument.image", "odi");
        putExtensions(map, "application/vnd.oasis.opendocument.presentation", "odp");
        putExtensions(map, "application/vnd.oasis.opendocument.presentation-template", "otp");
        putExtensions(map, "application/vnd.oasis.opendocument.spreadsheet", "ods");
        putExtensions(map, "application/vnd.oasis.opendocument.spreadsheet-template", "ots");
        putExtensions(map, "application/vnd.oasis.opendocument.text", "odt");
        putExtensions(map, "application/vnd.oasis.opendocument.text-master", "odm");
        putExtensions(map, "application/vnd.oasis.opendocument.text-template", "ott");
        putExtensions(map, "application/vnd.oasis.opendocument.text-web", "oth");
        putExtensions(map, "application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        putExtensions(map, "application/vnd.openxmlformats-officedocument.presentationml.slide", "sldx");
        putExtensions(map, "application/vnd.openxmlformats-officedocument.presentationml.slideshow", "ppsx");
        putExtensions(map, "application/vnd.openxmlformats-officedocument.presentationml.template", "potx");
        putExtensions(map, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        putExtensions(map, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        putExtensions(map, "application/vnd.openxmlformats-officedocument.spreadsheetml.template", "xltx");
        putExtensions(map, "application/vnd.openxmlformats-officedocument.spreadsheetml.template", "xltx");
        putExtensions(map, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        putExtensions(map, "application/vnd.openxmlformats-officedocument.wordprocessingml.template", "dotx");
        putExtensions(map, "application/vnd.rim.cod", "cod");
        putExtensions(map, "application/vnd.smaf", "mmf");
        putExtensions(map, "application/vnd.stardivision.calc", "sdc");
        putExtensions(map, "application/vnd.stardivision.chart", "sds");
        putExtensions(map, "application/vnd.stardivision.draw", "sda");
        putExtensions(map, "application/vnd.stardivision.impress", "sdd");
        putExtensions(map, "application/vnd.stardivision.math", "sdf");
        putExtensions(map, "application/vnd.stardivision.writer", "sdw");
        putExtensions(map, "application/vnd.stardivision.writer-global", "sgl");
        putExtensions(map, "application/vnd.sun.xml.calc", "sxc");
        putExtensions(map, "application/vnd.sun.xml.calc.template", "stc");
        putExtensions(map, "application/vnd.sun.xml.draw", "sxd");
        putExtensions(map, "application/vnd.sun.xml.draw.template", "std");
        putExtensions(map, "application/vnd.sun.xml.impress", "sxi");
        putExtensions(map, "application/vnd.sun.xml.impress.template", "sti");
        putExtensions(map, "application/vnd.sun.xml.math", "sxm");
        putExtensions(map, "application/vnd.sun.xml.writer", "sxw");
        putExtensions(map, "application/vnd.sun.xml.writer.global", "sxg");
        putExtensions(map, "application/vnd.sun.xml.writer.template", "stw");
        putExtensions(map, "application/vnd.symbian.install", "sis");
        putExtensions(map, "application/vnd.visio", "vsd");
        putExtensions(map, "application/vnd.wap.wbxml", "wbxml");
        putExtensions(map, "application/vnd.wap.wmlc", "wmlc");
        putExtensions(map, "application/vnd.wap.wmlscriptc", "wmlsc");
        putExtensions(map, "application/vnd.wordperfect", "wpd");
        putExtensions(map, "application/vnd.wordperfect5.1", "wp5");

        putExtensions(map, "application/x-123", "wk");
        putExtensions(map, "application/x-7z-compressed", "7z");
        putExtensions(map, "application/x-abiword", "abw");
        putExtensions(map, "application/x-apple-diskimage", "dmg");
        putExtensions(map, "application/x-bcpio", "bcpio");
        putExtensions(map, "application/x-bittorrent", "torrent");
        putExtensions(map, "application/x-cab", "cab");
        putExtensions(map, "application/x-cbr", "cbr");
        putExtensions(map, "application/x-cbz", "cbz");
        putExtensions(map, "application/x-cdf", "cdf cda");
        putExtensions(map, "application/x-cdlink", "vcd");
        putExtensions(map, "application/x-chess-pgn", "pgn");
        putExtensions(map, "application/x-comsol", "mph");
        putExtensions(map, "application/x-cpio", "cpio");
        // csh is listed again under text/x-csh in the text group. Being later, that mapping is the
        // one kept.
        putExtensions(map, "application/x-csh", "csh");
        putExtensions(map, "application/x-debian-package", "deb udeb");
        putExtensions(map, "application/x-director", "dcr dir dxr");
        putExtensions(map, "application/x-dms", "dms");
        putExtensions(map, "application/x-doom", "wad");
        putExtensions(map, "application/x-dvi", "dvi");
        putExtensions(map, "application/x-font", "pfa pfb gsf pcf");
        putExtensions(map, "application/x-freemind", "mm");
        // Overwrites the spl entry made earlier under application/futuresplash, if that earlier
        // call stored one.
        putExtensions(map, "application/x-futuresplash", "spl");
        putExtensions(map, "application/x-ganttproject", "gan");
        putExtensions(map, "application/x-gnumeric", "gnumeric");
        putExtensions(map, "application/x-go-sgf", "sgf");
        putExtensions(map, "application/x-graphing-calculator", "gcf");
        putExtensions(map, "application/x-gtar", "gtar");
        putExtensions(map, "application/x-gtar-compressed", "tgz taz");
        putExtensions(map, "application/x-hdf", "hdf");
        putExtensions(map, "application/x-httpd-eruby", "rhtml");
        putExtensions(map, "application/x-httpd-php", "phtml pht php");
        putExtensions(map, "application/x-httpd-php-source", "phps");
        putExtensions(map, "application/x-httpd-php3", "php3");
        putExtensions(map, "application/x-httpd-php3-preprocessed", "php3p");
        putExtensions(map, "application/x-httpd-php4", "php4");
        putExtensions(map, "application/x-httpd-php5", "php5");
        putExtensions(map, "application/x-ica", "ica");
        putExtensions(map, "application/x-info", "info");
        putExtensions(map, "application/x-internet-signup", "ins isp");
        putExtensions(map, "application/x-iphone", "iii");
        putExtensions(map, "application/x-iso9660-image", "iso");
        putExtensions(map, "application/x-jam", "jam");
        putExtensions(map, "application/x-java-jnlp-file", "jnlp");
        putExtensions(map, "application/x-jmol", "jmz");
        putExtensions(map, "application/x-kchart", "chrt");
        putExtensions(map, "application/x-killustrator", "kil");
        putExtensions(map, "application/x-koan", "skp skd skt skm");
        putExtensions(map, "application/x-kpresenter", "kpr kpt");
        putExtensions(map, "application/x-kspread", "ksp");
        putExtensions(map, "application/x-kword", "kwd kwt");
        putExtensions(map, "application/x-latex", "latex");
        putExtensions(map, "application/x-lha", "lha");
        putExtensions(map, "application/x-lyx", "lyx");
        putExtensions(map, "application/x-lzh", "lzh");
        putExtensions(map, "application/x-lzx", "lzx");
        // The longest list here: frm, maker, frame, fm, fb, book and fbdoc each become separate
        // keys for application/x-maker.
        putExtensions(map, "application/x-maker", "frm maker frame fm fb book fbdoc");
        putExtensions(map, "application/x-mif", "mif");
        putExtensions(map, "application/x-mpegURL", "m3u8");
        putExtensions(map, "application/x-ms-wmd", "wmd");
        putExtensions(map, "application/x-ms-wmz", "wmz");
        // com, exe, bat and dll become four independent keys sharing one type, and each is
        // filtered against the platform separately.
        putExtensions(map, "application/x-msdos-program", "com exe bat dll");
        putExtensions(map, "application/x-msi", "msi");
        putExtensions(map, "application/x-netcdf", "nc");
        putExtensions(map, "application/x-ns-proxy-autoconfig", "pac dat");
        putExtensions(map, "application/x-nwc", "nwc");
        putExtensions(map, "application/x-object", "o");
        putExtensions(map, "application/x-oz-application", "oza");
        putExtensions(map, "application/x-pkcs7-certreqresp", "p7r");
        putExtensions(map, "application/x-pkcs7-crl", "crl");
        putExtensions(map, "application/x-python-code", "pyc pyo");
        putExtensions(map, "application/x-qgis", "qgs shp shx");
        putExtensions(map, "application/x-quicktimeplayer", "qtl");
        putExtensions(map, "application/x-rdp", "rdp");
        putExtensions(map, "application/x-redhat-package-manager", "rpm");
        putExtensions(map, "application/x-ruby", "rb");
        putExtensions(map, "application/x-scilab", "sci sce");
        // sh is re-registered under text/x-sh in the text group, and that later put replaces this
        // value.
        putExtensions(map, "application/x-sh", "sh");
        putExtensions(map, "application/x-shar", "shar");
        putExtensions(map, "application/x-shockwave-flash", "swf swfl");
        putExtensions(map, "application/x-silverlight", "scr");
        putExtensions(map, "application/x-sql", "sql");
        putExtensions(map, "application/x-stuffit", "sit sitx");
        putExtensions(map, "application/x-sv4cpio", "sv4cpio");
        putExtensions(map, "application/x-sv4crc", "sv4crc");
        putExtensions(map, "application/x-tar", "tar");
        // tcl is registered again under text/x-tcl later, which replaces this entry. tk appears
        // only in that later call.
        putExtensions(map, "application/x-tcl", "tcl");
        putExtensions(map, "application/x-tex-gf", "gf");
        putExtensions(map, "application/x-tex-pk", "pk");
        putExtensions(map, "application/x-texinfo", "texinfo texi");
        putExtensions(map, "application/x-trash", "bak old sik");
        putExtensions(map, "application/x-troff", "t tr roff");
        putExtensions(map, "application/x-troff-man", "man");
        putExtensions(map, "application/x-troff-me", "me");
        putExtensions(map, "application/x-troff-ms", "ms");
        putExtensions(map, "application/x-ustar", "ustar");
        putExtensions(map, "application/x-wais-source", "src");
        putExtensions(map, "application/x-wingz", "wz");
        putExtensions(map, "application/x-x509-ca-cert", "crt");
        putExtensions(map, "application/x-xcf", "xcf");
        putExtensions(map, "application/x-xfig", "fig");
        putExtensions(map, "application/x-xpinstall", "xpi");

        putExtensions(map, "audio/amr", "amr");
        putExtensions(map, "audio/amr-wb", "awb");
        putExtensions(map, "audio/amr", "amr");
        putExtensions(map, "audio/amr-wb", "awb");
        putExtensions(map, "audio/annodex", "axa");
        putExtensions(map, "audio/basic", "au snd");
        putExtensions(map, "audio/csound", "csd orc sco");
        putExtensions(map, "audio/flac", "flac");
        putExtensions(map, "audio/midi", "mid midi kar");
        putExtensions(map, "audio/mpeg", "mpga mpega mp2 mp3 m4a");
        putExtensions(map, "audio/mpegurl", "m3u");
        putExtensions(map, "audio/ogg", "oga ogg spx");
        putExtensions(map, "audio/prs.sid", "sid");
        putExtensions(map, "audio/x-aiff", "aif aiff aifc");
        putExtensions(map, "audio/x-gsm", "gsm");
        // Replaces the audio/mpegurl value stored for m3u a few lines up, so a lookup of m3u
        // returns audio/x-mpegurl.
        putExtensions(map, "audio/x-mpegurl", "m3u");
        putExtensions(map, "audio/x-ms-wma", "wma");
        putExtensions(map, "audio/x-ms-wax", "wax");
        putExtensions(map, "audio/x-pn-realaudio", "ra rm ram");
        // Only ra is re-registered here. It now maps to audio/x-realaudio, while rm and ram keep
        // audio/x-pn-realaudio from the previous line.
        putExtensions(map, "audio/x-realaudio", "ra");
        putExtensions(map, "audio/x-scpls", "pls");
        putExtensions(map, "audio/x-sd2", "sd2");
        putExtensions(map, "audio/x-wav", "wav");

        putExtensions(map, "chemical/x-alchemy", "alc");
        putExtensions(map, "chemical/x-cache", "cac cache");
        putExtensions(map, "chemical/x-cache-csf", "csf");
        putExtensions(map, "chemical/x-cactvs-binary", "cbin cascii ctab");
        putExtensions(map, "chemical/x-cdx", "cdx");
        putExtensions(map, "chemical/x-cerius", "cer");
        putExtensions(map, "chemical/x-chem3d", "c3d");
        putExtensions(map, "chemical/x-chemdraw", "chm");
        putExtensions(map, "chemical/x-cif", "cif");
        putExtensions(map, "chemical/x-cmdf", "cmdf");
        putExtensions(map, "chemical/x-cml", "cml");
        putExtensions(map, "chemical/x-compass", "cpa");
        putExtensions(map, "chemical/x-crossfire", "bsd");
        putExtensions(map, "chemical/x-csml", "csml csm");
        putExtensions(map, "chemical/x-ctx", "ctx");
        putExtensions(map, "chemical/x-cxf", "cxf cef");
        putExtensions(map, "chemical/x-embl-dl-nucleotide", "emb embl");
        putExtensions(map, "chemical/x-galactic-spc", "spc");
        putExtensions(map, "chemical/x-gamess-input", "inp gam gamin");
        putExtensions(map, "chemical/x-gaussian-checkpoint", "fch fchk");
        putExtensions(map, "chemical/x-gaussian-cube", "cub");
        putExtensions(map, "chemical/x-gaussian-input", "gau gjc gjf");
        putExtensions(map, "chemical/x-gaussian-log", "gal");
        putExtensions(map, "chemical/x-gcg8-sequence", "gcg");
        putExtensions(map, "chemical/x-genbank", "gen");
        putExtensions(map, "chemical/x-hin", "hin");
        putExtensions(map, "chemical/x-isostar", "istr ist");
        putExtensions(map, "chemical/x-jcamp-dx", "jdx dx");
        putExtensions(map, "chemical/x-kinemage", "kin");
        putExtensions(map, "chemical/x-macmolecule", "mcm");
        putExtensions(map, "chemical/x-macromodel-input", "mmd mmod");
        putExtensions(map, "chemical/x-mdl-molfile", "mol");
        putExtensions(map, "chemical/x-mdl-rdfile", "rd");
        putExtensions(map, "chemical/x-mdl-rxnfile", "rxn");
        putExtensions(map, "chemical/x-mdl-sdfile", "sd sdf");
        putExtensions(map, "chemical/x-mdl-tgf", "tgf");
        putExtensions(map, "chemical/x-mmcif", "mcif");
        putExtensions(map, "chemical/x-mol2", "mol2");
        // The single-letter extension b is stored as the key "b". isKnownExtension("b") is true
        // only when the platform lacks it.
        putExtensions(map, "chemical/x-molconn-Z", "b");
        putExtensions(map, "chemical/x-mopac-graph", "gpt");
        putExtensions(map, "chemical/x-mopac-input", "mop mopcrt mpc zmt");
        putExtensions(map, "chemical/x-mopac-out", "moo");
        putExtensions(map, "chemical/x-mopac-vib", "mvb");
        putExtensions(map, "chemical/x-ncbi-asn1", "asn");
        putExtensions(map, "chemical/x-ncbi-asn1-ascii", "prt ent");
        putExtensions(map, "chemical/x-ncbi-asn1-binary", "val aso");
        // asn was already registered under chemical/x-ncbi-asn1. This later call replaces that
        // value with the -spec type.
        putExtensions(map, "chemical/x-ncbi-asn1-spec", "asn");
        // ent was stored under chemical/x-ncbi-asn1-ascii three lines up. This call replaces it,
        // leaving prt as that type's only key, while ent now yields chemical/x-pdb.
        putExtensions(map, "chemical/x-pdb", "pdb ent");
        putExtensions(map, "chemical/x-rosdal", "ros");
        putExtensions(map, "chemical/x-swissprot", "sw");
        putExtensions(map, "chemical/x-vamas-iso14976", "vms");
        putExtensions(map, "chemical/x-vmd", "vmd");
        putExtensions(map, "chemical/x-xtel", "xtel");
        putExtensions(map, "chemical/x-xyz", "xyz");

        putExtensions(map, "image/gif", "gif");
        putExtensions(map, "image/ief", "ief");
        putExtensions(map, "image/jpeg", "jpeg jpg jpe");
        putExtensions(map, "image/pcx", "pcx");
        putExtensions(map, "image/png", "png");
        putExtensions(map, "image/svg+xml", "svg svgz");
        putExtensions(map, "image/tiff", "tiff tif");
        putExtensions(map, "image/vnd.djvu", "djvu djv");
        putExtensions(map, "image/vnd.wap.wbmp", "wbmp");
        putExtensions(map, "image/x-canon-cr2", "cr2");
        putExtensions(map, "image/x-canon-crw", "crw");
        putExtensions(map, "image/x-cmu-raster", "ras");
        putExtensions(map, "image/x-coreldraw", "cdr");
        putExtensions(map, "image/x-coreldrawpattern", "pat");
        putExtensions(map, "image/x-coreldrawtemplate", "cdt");
        // Replaces the cpt entry made under application/mac-compactpro, so cpt resolves to this
        // image type.
        putExtensions(map, "image/x-corelphotopaint", "cpt");
        putExtensions(map, "image/x-epson-erf", "erf");
        putExtensions(map, "image/x-icon", "ico");
        putExtensions(map, "image/x-jg", "art");
        putExtensions(map, "image/x-jng", "jng");
        putExtensions(map, "image/x-ms-bmp", "bmp");
        putExtensions(map, "image/x-nikon-nef", "nef");
        putExtensions(map, "image/x-olympus-orf", "orf");
        putExtensions(map, "image/x-photoshop", "psd");
        putExtensions(map, "image/x-portable-anymap", "pnm");
        putExtensions(map, "image/x-portable-bitmap", "pbm");
        putExtensions(map, "image/x-portable-graymap", "pgm");
        putExtensions(map, "image/x-portable-pixmap", "ppm");
        putExtensions(map, "image/x-rgb", "rgb");
        putExtensions(map, "image/x-xbitmap", "xbm");
        putExtensions(map, "image/x-xpixmap", "xpm");
        putExtensions(map, "image/x-xwindowdump", "xwd");

        putExtensions(map, "message/rfc822", "eml");

        putExtensions(map, "model/iges", "igs iges");
        putExtensions(map, "model/mesh", "msh mesh silo");
        putExtensions(map, "model/vrml", "wrl vrml");
        putExtensions(map, "model/x3d+vrml", "x3dv");
        putExtensions(map, "model/x3d+xml", "x3d");
        putExtensions(map, "model/x3d+binary", "x3db");

        putExtensions(map, "text/cache-manifest", "manifest");
        putExtensions(map, "text/calendar", "ics icz");
        putExtensions(map, "text/css", "css");
        putExtensions(map, "text/csv", "csv");
        // The extension 323 is all digits. Keys are plain strings, so it is stored and looked up
        // like any other.
        putExtensions(map, "text/h323", "323");
        putExtensions(map, "text/html", "html htm shtml");
        putExtensions(map, "text/iuls", "uls");
        putExtensions(map, "text/mathml", "mml");
        putExtensions(map, "text/plain", "asc txt text pot brf");
        putExtensions(map, "text/richtext", "rtx");
        putExtensions(map, "text/scriptlet", "sct wsc");
        putExtensions(map, "text/texmacs", "tm");
        putExtensions(map, "text/tab-separated-values", "tsv");
        putExtensions(map, "text/vnd.sun.j2me.app-descriptor", "jad");
        putExtensions(map, "text/vnd.wap.wml", "wml");
        putExtensions(map, "text/vnd.wap.wmlscript", "wmls");
        putExtensions(map, "text/x-bibtex", "bib");
        putExtensions(map, "text/x-boo", "boo");
        // Keys may contain symbols, because split breaks only on whitespace. h++ is stored with
        // its plus signs and must be looked up exactly that way.
        putExtensions(map, "text/x-c++hdr", "h++ hpp hxx hh");
        putExtensions(map, "text/x-c++src", "c++ cpp cxx cc");
        putExtensions(map, "text/x-chdr", "h");
        putExtensions(map, "text/x-component", "htc");
        // Replaces the application/x-csh value for csh, so lookups return text/x-csh.
        putExtensions(map, "text/x-csh", "csh");
        putExtensions(map, "text/x-csrc", "c");
        putExtensions(map, "text/x-dsrc", "d");
        putExtensions(map, "text/x-diff", "diff patch");
        putExtensions(map, "text/x-haskell", "hs");
        putExtensions(map, "text/x-java", "java");
        putExtensions(map, "text/x-literate-haskell", "lhs");
        putExtensions(map, "text/x-moc", "moc");
        putExtensions(map, "text/x-pascal", "p pas");
        putExtensions(map, "text/x-pcs-gcd", "gcd");
        putExtensions(map, "text/x-perl", "pl pm");
        putExtensions(map, "text/x-python", "py");
        putExtensions(map, "text/x-scala", "scala");
        putExtensions(map, "text/x-setext", "etx");
        putExtensions(map, "text/x-sfv", "sfv");
        // Replaces the application/x-sh value for sh.
        putExtensions(map, "text/x-sh", "sh");
        // tcl now maps here instead of application/x-tcl, and tk is added for the first time.
        putExtensions(map, "text/x-tcl", "tcl tk");
        putExtensions(map, "text/x-tex", "tex ltx sty cls");
        putExtensions(map, "text/x-vcalendar", "vcs");
        putExtensions(map, "text/x-vcard", "vcf");

        putExtensions(map, "video/3gpp", "3gp");
        putExtensions(map, "video/annodex", "axv");
        putExtensions(map, "video/dl", "dl");
        putExtensions(map, "video/dv", "dif dv");
        putExtensions(map, "video/fli", "fli");
        putExtensions(map, "video/gl", "gl");
        putExtensions(map, "video/mpeg", "mpeg mpg mpe");
        // The value keeps its uppercase MP2T, and a lookup of ts returns it exactly as written.
        putExtensions(map, "video/MP2T", "ts");
        putExtensions(map, "video/mp4", "mp4");
        putExtensions(map, "video/quicktime", "qt mov");
        putExtensions(map, "video/ogg", "ogv");
        putExtensions(map, "video/webm", "webm");
        putExtensions(map, "video/vnd.mpegurl", "mxu");
        putExtensions(map, "video/x-flv", "flv");
        putExtensions(map, "video/x-la-asf", "lsf lsx");
        putExtensions(map, "video/x-mng", "mng");
        putExtensions(map, "video/x-ms-asf", "asf asx");
        putExtensions(map, "video/x-ms-wm", "wm");
        putExtensions(map, "video/x-ms-wmv", "wmv");
        putExtensions(map, "video/x-ms-wmx", "wmx");
        putExtensions(map, "video/x-ms-wvx", "wvx");
        putExtensions(map, "video/x-msvideo", "avi");
        putExtensions(map, "video/x-sgi-movie", "movie");
        putExtensions(map, "video/x-matroska", "mpv mkv");

        putExtensions(map, "x-conference/x-cooltalk", "ice");
        putExtensions(map, "x-epoc/x-sisx-app", "sisx");
        // wrl and vrml were first mapped to model/vrml. This final call replaces both, and vrm is
        // new, so all three end up as x-world/x-vrml.
        putExtensions(map, "x-world/x-vrml", "vrm vrml wrl");

        // Publishing the map only at the end means the final field never refers to a partly filled
        // table.
        mimeTypesByExtension = map;
    }

    // Registers each whitespace-separated extension unless the platform already knows it.
    private static void putExtensions(final Map<String, String> map, final String mimetype, final String extensions) {
        // Splits on runs of whitespace. The strings here have no leading space, so no empty token
        // is produced and each token is one extension; for example, "deb udeb" yields deb and
        // udeb.
        for (String extension : extensions.split("\\s+")) {
            // The platform singleton is asked about each extension. When it already reports the
            // extension, nothing is stored, so this table never shadows the platform's own mapping
            // and getMimeType returns null for that extension.
            if (! MimeTypeMap.getSingleton().hasExtension(extension))
            {
                // put replaces any earlier value for the same key, which is why later calls in the
                // constructor win conflicts.
                map.put(extension, mimetype);
            }
        }
    }

    /**
     * Returns the one shared registry. The private constructor leaves no other way to obtain one.
     */
    public static MimeTypeRegistry getInstance() {
        return instance;
    }
    
    /**
     * True only for extensions this table added, that is, those the platform lacked at build time.
     * An extension the platform knows returns false. Matching is exact, so "PDF" or ".pdf" is
     * never found, even when "pdf" is a key.
     */
    public final boolean isKnownExtension(final String ext) {
        return mimeTypesByExtension.containsKey(ext);
    }

    /**
     * Returns the registered type, or null when the extension is absent. The null case also covers
     * extensions the platform itself knows, so MimeTypeMap must be asked for those. Matching is
     * exact and case-sensitive, as in isKnownExtension.
     */
    public final String getMimeType(final String ext) {
        return mimeTypesByExtension.get(ext);
    }
}
