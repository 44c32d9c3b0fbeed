/*
 * A settings message holding an optional language string that it resolves to a Locale. On Mac OS X
 * or in slow mode the detected system locale is returned unchanged. Otherwise the stored or
 * detected language code is matched against Locales.TRANSLATED_LOCALES, with English as the
 * fallback.
 */
package settings;

import app.codec2.Serializer;
import app.resources.LocaleUtil;
import app.resources.Locales;
import app.serial.reader.BaseMessage;
import flags.Flags;
import java.nio.ByteBuffer;
import java.util.Locale;

public final class LanguageSettings extends BaseMessage {

    private String language;

    /**
     * Rewrites language to the chosen locale's string as a side effect; a stored "pt_BR" is
     * reduced to "pt" and, if no translated locale has that language, becomes English's string.
     */
    public Locale resolveLocale() {
        if (System.getProperty("os.name").startsWith("Mac OS X") || Flags.slowMode) {
            return LocaleUtil.detectLocale();
        } else {
            String lang;
            if (language != null) {
                lang = language.split("_")[0];
            } else {
                lang = LocaleUtil.detectLocale().getLanguage();
            }
            for (Locale translatedLocale : Locales.TRANSLATED_LOCALES) {
                if (translatedLocale.getLanguage().equals(lang)) {
                    language = translatedLocale.toString();
                    return translatedLocale;
                }
            }
            language = Locales.ENGLISH.toString();
            return Locales.ENGLISH;
        }
    }

    public String languageCode() {
        return resolveLocale().getLanguage();
    }

    @Override
    public short getTypeId() {
        return 2507;
    }

    @Override
    public int readFields(ByteBuffer buf) {
        int propsStartPos = super.readFields(buf);
        // A count byte precedes the fields; each field then has a size, an int tag and its value,
        // and unrecognized tags go to addExtraField.
        byte fieldsCount = buf.get();
        for (int i = 0; i < fieldsCount; i++) {
            int fieldSize = Serializer.readSize(buf);
            int fieldTag = buf.getInt();
            int startPos = buf.position();
            switch (fieldTag) {
                case -1097462182:
                    language = Serializer.readString(buf);
                    break;
                default:
                    addExtraField(buf, fieldSize, fieldTag, propsStartPos);
                    break;
            }
            // Called for every field, known or not, with the value's start position and declared
            // size.
            readExtraField(buf, startPos, fieldSize, fieldTag);
        }
        return propsStartPos + 1;
    }

    @Override
    public int writeFields(ByteBuffer buf) {
        int fieldsCount = super.writeFields(buf);
        int itemSizePos = writeLengthPlaceholder(buf);
        byte fieldsCount2 = 0;
        int lengthPosition;
        // The field is written only when language is non-null, so the group holds 0 or 1 fields;
        // its header slot is patched after the value is written.
        if (language != null) {
            fieldsCount2 = 1;
            lengthPosition = writeHeaderPlaceholder(buf, -1097462182);
            Serializer.writeString(language, buf);
            patchLength(buf, lengthPosition);
        }
        writeFieldGroup(buf, fieldsCount2, itemSizePos, fieldsCount);
        return fieldsCount + 1;
    }
}
