/*
 * Fixed relevance weights per field, which SearchIndex casts to float and passes to the query
 * parser as per-field boosts.
 */
package search;

public enum FieldWeight {
	OWNER(1.0),

	NAME(2.0),

	FOLDER_NAME(1.0),

	PATH(0.7),

	DESCRIPTION(0.8),

	TAGS(1.0),

	COMMENTS(0.1),

	COMMENT_AUTHORS(0.1),

	EXTRAS(0.9),

	FOUNDER(1.0),

	GROUP_NAME(1.0),

	GROUP_PATH(0.7),

	GROUP_FOLDER_NAME(1.0),

	CONTENT(0.1);

	private double weight;

	private FieldWeight(double weight) {
		this.weight = weight;
	}

	public final double getWeight() {
		return this.weight;
	}
}
