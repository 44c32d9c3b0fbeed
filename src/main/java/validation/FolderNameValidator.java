/*
 * Checks a folder name string and returns a ValidationResult. The first rule that fails yields an
 * ERROR with a translated message; if none fails, the result is VALID with an empty message.
 */
package validation;

import app.access.FileName;
import app.access.MessageSeverity;
import app.resources.Messages;

public final class FolderNameValidator {

	public static ValidationResult validate(String folder) {
		// The rules run in order, so only the first problem is reported. For example, " a." fails
		// the space check and never reaches the ending-dot check.
		if (folder == null) {
			return new ValidationResult(MessageSeverity.ERROR, Messages.translate("CreateSynchronizationDialog.LanladexFolderEmpty"));
		} else if (folder.length() == 0) {
			return new ValidationResult(MessageSeverity.ERROR, Messages.translate("CreateSynchronizationDialog.LanladexFolderEmpty"));
		} else if (folder.length() > 1024) {
			return new ValidationResult(MessageSeverity.ERROR, Messages.translate("CreateSynchronizationDialog.LanladexFolderTooLong", String.valueOf(1024)));
		} else if (folder.startsWith(" ") || folder.endsWith(" ")) {
			return new ValidationResult(MessageSeverity.ERROR, Messages.translate("CreateSynchronizationDialog.LanladexFolderHasEnclosingWhitespaces"));
		} else if (folder.endsWith(".")) {
			return new ValidationResult(MessageSeverity.ERROR, Messages.translate("CreateSynchronizationDialog.LanladexFolderHasEndingDot"));
		} else if (!FileName.isPortable(folder)) {
			return new ValidationResult(MessageSeverity.ERROR, Messages.translate("CreateSynchronizationDialog.FolderNameInvalid", folder, FileName.describeIllegal(folder)));
		} else {
			return new ValidationResult(MessageSeverity.VALID, "");
		}
	}
}
