/*
 * Callback that receives a content's descriptor, with or without a flag.
 */
package callbacks2;

import store.content.Content;

public interface ContentListener {
    public void onDescriptor(Content d);
    public void onDescriptorWithFlag(Content d, boolean flag);
}
