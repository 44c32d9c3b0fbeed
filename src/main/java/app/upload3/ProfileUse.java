package app.upload3;

/**
 * The use a preview is generated for; PreviewGenerator takes it and its callers pass none.
 */
public interface ProfileUse {
}
