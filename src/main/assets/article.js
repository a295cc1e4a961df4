// Shared by chaos.html and page.html: the article's head, picture and text items, the font size
// step and the touch bridge. getData(data) is each page's own.
var sizes = [16, 18, 20];
var sizeIndex = 0;

// Reads getData's answer (JSON text or object), fills the title and the class label and
// returns the article's content items, or null when the answer holds no article.
function showArticle(data) {
	if (typeof data === 'string') {
		data = JSON.parse(data);
	}
	if (!data || !data.article) {
		return null;
	}
	var article = data.article;
	document.getElementById('title').textContent = article.title || '';
	document.getElementById('cls').textContent = article.classes ? article.classes.name : '';
	return article.content || [];
}

function picture(src) {
	var img = document.createElement('img');
	img.src = src;
	img.onclick = function () {
		if (window.webview) {
			window.webview.imageMax(src);
		}
	};
	return img;
}

function addText(parent, text) {
	var lines = String(text || '').split('\n');
	for (var i = 0; i < lines.length; i++) {
		if (lines[i] !== '') {
			var p = document.createElement('p');
			p.textContent = lines[i];
			parent.appendChild(p);
		}
	}
}

function changeFontSize() {
	sizeIndex = (sizeIndex + 1) % sizes.length;
	document.body.style.fontSize = sizes[sizeIndex] + 'px';
}

// Only a touch on a picture is the page's (its tap opens the picture): a touch elsewhere
// stays free for the app's drag to the next or previous article.
document.addEventListener('touchstart', function (e) {
	if (window.webviewTouch && e.target.tagName === 'IMG') {
		window.webviewTouch.touchstart();
	}
}, false);
document.addEventListener('touchend', function () {
	if (window.webviewTouch) {
		window.webviewTouch.touchend();
	}
}, false);
