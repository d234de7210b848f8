/*
 * NAMES is shared with NotebookListParser, so a single notebook and listed notebooks get the same
 * keys.
 */
package cn.sharesdk.evernote;

import java.util.HashMap;

/** The Notebook of a reply. */
public class NotebookParser {
	static final String NAMES = "1 guid 2 name 5 updateSequenceNum 6 defaultNotebook 7 serviceCreated 8 serviceUpdated 11 published 12 stack";
	private final ThriftResponse response;

	public NotebookParser(ThriftResponse response) {
		this.response = response;
	}

	public HashMap<String, Object> parse() {
		return response.named(NAMES);
	}
}
