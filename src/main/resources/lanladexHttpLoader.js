/* Status pages of the client (app.http.HttpFrontend): loads a page of the frontend into an element. */
function lanladexLoad(path, elementId) {
	var request = new XMLHttpRequest();
	request.onreadystatechange = function() {
		if (request.readyState == 4 && request.status == 200) {
			document.getElementById(elementId).innerHTML = request.responseText;
		}
	};
	request.open("GET", path, true);
	request.send(null);
}
