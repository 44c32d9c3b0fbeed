/*
 * Upload exception whose message is a translated find-file text plus the file name, and which can
 * append details of a LocalFile when one is set.
 */
package upload.error;

import app.content.LocalFile;

import app.resources.Messages;

public final class FileNotHereUploadException extends UploadException {

    private static String buildMessage(String fileName) {
        // Null or "?" means no name is known, so only the translated text is used; for "a.txt" the
        // message is that text, a space, then a.txt.
        return (fileName == null || fileName.equals("?")) 
                ? Messages.translate("Error.FileNotHereUploadException.FindFile") 
                : Messages.translate("Error.FileNotHereUploadException.FindFile") + " " + fileName;
    }

    public FileNotHereUploadException(String fileName) {
        super(buildMessage(fileName));
    }

    public FileNotHereUploadException(String fileName, Throwable cause) {
        super(buildMessage(fileName), cause);
    }

    /**
     * Additional info for the message
     */
    private LocalFile externalInfo;

    @Override
    public final String getMessage() {
        String s = super.getMessage();
        // With no LocalFile set, the base message is returned unchanged.
        return (externalInfo != null) ? s + " (ext path: " + externalInfo.getExternalPath()
                + " has external: " + externalInfo.hasValidExternal() + " is in local cache: "
                + externalInfo.isComplete() + " is valid: " + externalInfo.isValid() + ")" : s;
    }

}
