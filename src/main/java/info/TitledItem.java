package info;

import app.items.RegistryItem;

/**
 * Registry item with a fixed title; subclasses give the text.
 */
public abstract class TitledItem implements RegistryItem {

	private final String title;

	protected TitledItem(String title) {
		this.title = title;
	}

	@Override
	public final String getTitle() {
		return title;
	}

	@Override
	public abstract String getText();
}
