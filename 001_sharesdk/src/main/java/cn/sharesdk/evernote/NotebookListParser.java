/*
 * Reads field 0 of the reply body as a list and names each struct with NotebookParser.NAMES. An
 * empty list gives an empty result.
 */
package cn.sharesdk.evernote;

import java.util.ArrayList;
import java.util.HashMap;

/** The list of Notebook of a listNotebooks reply. */
public class NotebookListParser {
	private final ThriftResponse response;

	public NotebookListParser(ThriftResponse response) {
		this.response = response;
	}

	public ArrayList<HashMap<String, Object>> parse() {
		ArrayList<HashMap<String, Object>> notebooks = new ArrayList<HashMap<String, Object>>();
		for (Object item : (ArrayList<?>) response.body.get(0)) {
			notebooks.add(ThriftResponse.named(item, NotebookParser.NAMES));
		}
		return notebooks;
	}
}
