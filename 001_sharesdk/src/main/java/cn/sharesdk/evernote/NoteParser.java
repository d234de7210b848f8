/*
 * Names the returned Note's fields through ThriftResponse.named, for example id 1 as "guid". Ids
 * missing from the reply are left out.
 */
package cn.sharesdk.evernote;

import java.util.HashMap;

/** The Note of a createNote reply. */
public class NoteParser {
	private final ThriftResponse response;

	public NoteParser(ThriftResponse response) {
		this.response = response;
	}

	public HashMap<String, Object> parse() {
		return response.named("1 guid 2 title 3 content 4 contentHash 5 contentLength 6 created 7 updated 8 deleted 9 active"
				+ " 10 updateSequenceNum 11 notebookGuid 12 tagGuids 13 resources 14 attributes 15 tagNames");
	}
}
