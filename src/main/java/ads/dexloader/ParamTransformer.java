package ads.dexloader;

/**
 * Handed in by the host app to init; it gets the generic report once, when the report is made.
 */
public interface ParamTransformer {
	void transform(DataReport report);
}
