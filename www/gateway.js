// Shared script of the web-admin pages: calls to the gateway's remote JSON endpoint and a plain
// rendering of their results.
var ENDPOINT = '/remote/json', lastId = 0;

// Calls "<service pid>/<method>" with the params and hands the result to done; an error is shown.
function call(method, params, done) {
	var req = new XMLHttpRequest();
	req.open('POST', ENDPOINT);
	req.setRequestHeader('Content-Type', 'application/json');
	req.onload = function () {
		var answer = JSON.parse(req.responseText);
		if (answer.error) {
			message(method + ': ' + answer.error.message + ' (' + answer.error.code + ')');
		} else if (done) {
			done(answer.result);
		}
	};
	req.onerror = function () { message(method + ': no answer'); };
	req.send(JSON.stringify({method: method, params: params || [], id: ++lastId}));
}

// HTML for a result: a list for an array, a table of names and values for an object, else the text.
function render(value) {
	if (value === null || value === undefined) {
		return '-';
	}
	if (Array.isArray(value)) {
		return '<ol>' + value.map(function (v) { return '<li>' + render(v) + '</li>'; }).join('') + '</ol>';
	}
	if (typeof value === 'object') {
		return '<table border="1">' + Object.keys(value).map(function (k) {
			return '<tr><th>' + text(k) + '</th><td>' + render(value[k]) + '</td></tr>';
		}).join('') + '</table>';
	}
	return text(String(value));
}

function text(s) { return s.replace(/&/g, '&amp;').replace(/</g, '&lt;'); }
// Shows the result of a call in the element with the id.
function show(method, params, id) { call(method, params, function (r) { document.getElementById(id).innerHTML = render(r); }); }
// Sets a value through a call and reloads the page to show the values the gateway now has.
function set(method, params) { call(method, params, function () { location.reload(); }); }
function message(s) { document.getElementById('msg').textContent = s; }
function val(id) { return document.getElementById(id).value; }
function num(id) { return parseInt(val(id), 10); }
function on(id) { return document.getElementById(id).checked; }
function ip(id) { return val(id).split('.').map(Number); }

document.write('<p><a href="index.html">Menu</a> <b id="msg"></b></p>');
