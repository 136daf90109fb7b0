/*
 * Gathers submitted form fields in one of two ways. Multipart POST feeds them to a
 * MultipartEncoder that streams files and values. Any other combination builds a URL-encoded
 * "name=value&..." string for the POST body or the query part.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;

import java.io.File;
import java.net.URLEncoder;

// helper class to collect FORM data and assure correct stream delivery
class FormSubmitData {

	private boolean multipartFormData;
	private boolean post;
	private MultipartEncoder encoder;
	private StringBuffer dataToSubmit;

	FormSubmitData(boolean multipartFormData) {
		this(multipartFormData, true);
	}

	FormSubmitData(boolean multipartFormData, boolean post) {
		this.multipartFormData = multipartFormData;
		this.post = post;
		dataToSubmit = new StringBuffer(100);
		// The encoder exists only for multipart POST; each use is guarded by that same test.
		if (this.multipartFormData && this.post)
			encoder = new MultipartEncoder();
	}

	void appendFileData(String name, String value) {
		if (name == null || name.length() == 0 || value == null)
			return;

		// only multipart POST sends the file itself; otherwise just its name is submitted
		if (multipartFormData && post)
			encoder.appendFile(name, value);
		else
			appendData(name, value != null ? (new File(value)).getName() : "");
	}

	void appendData(String name, String value) {
		if (name == null || name.length() == 0 || value == null)
			return;

		// support for get/post
		if (multipartFormData && post)
			encoder.appendData(name, value);
		else {
			if (dataToSubmit.length() > 0)
				dataToSubmit.append("&");
			// The one-argument URLEncoder.encode uses the platform default charset; e.g. ("q", "a
			// b") adds "q=a+b".
			dataToSubmit.append(URLEncoder.encode(name)); // name
			dataToSubmit.append("="); // =

			dataToSubmit.append(URLEncoder.encode(value)); // value
		}
	}

	void prepareContentLoader(ContentLoader contentLoader) {
		if (multipartFormData && post) {
			contentLoader.setPostStream(encoder.getHeader(), encoder);
		} else {
			contentLoader.setPostData("application/x-www-form-urlencoded", dataToSubmit.toString().getBytes());
		}
	}

	String toLocationSearchPart() {
		// Empty for multipart POST; otherwise the encoded pairs without a leading '?'.
		if (multipartFormData && post)
			return "";
		else
			return dataToSubmit.toString();
	}

}
