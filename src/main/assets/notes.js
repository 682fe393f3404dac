/*
 * The page side of record and citation pages. The app calls these functions through
 * loadUrl("javascript:..."); the page answers through alert(), which the app's
 * RecordWebChromeClient reads: 'ubnote:', 'ubglimpse:' and 'ubcopy:' followed by JSON from
 * getHTMLOfSelection or getTextForCopying, 'fts:' followed by the selection, and
 * {"sectionindex": "page<N>"} while the page scrolls. Needs notes_an.js.
 */

/* Highlights every note of the page; json is the array of the record's notes (id, startLocation, length, color). */
function listNotes(json) {
	var notes = JSON.parse(json);
	for (var i = 0; i < notes.length; i++)
		androidHighlight(notes[i].id, notes[i].startLocation, notes[i].length, notes[i].color);
}

/* Where a boundary point of a range falls in the page text: the start of the first text node at or after it. */
function ubOffset(page, container, offset) {
	if (container.nodeType == 3) {
		var i = page.nodes.indexOf(container);
		if (i >= 0)
			return page.starts[i] + offset;
	}
	var point = document.createRange();
	point.setStart(container, offset);
	point.collapse(true);
	for (var j = 0; j < page.nodes.length; j++) {
		if (point.comparePoint(page.nodes[j], 0) >= 0)
			return page.starts[j];
	}
	return page.text.length;
}

/*
 * The selection: text is the selected text followed by up to `context` characters of the page
 * text after it (so that a note can be found again), length the length of the selection alone.
 * With nothing selected, length is 0.
 */
function getHTMLOfSelection(context) {
	var sel = window.getSelection();
	if (!sel || sel.rangeCount == 0 || sel.isCollapsed)
		return {text: '', length: 0};
	var range = sel.getRangeAt(0);
	var page = ubPageText();
	var start = ubOffset(page, range.startContainer, range.startOffset);
	var end = ubOffset(page, range.endContainer, range.endOffset);
	if (end <= start) {
		var s = sel.toString();
		return {text: s, length: s.length};
	}
	return {text: page.text.substring(start, end + (context || 0)), length: end - start};
}

function getTextForCopying() {
	var sel = window.getSelection();
	return {text: sel ? sel.toString() : ''};
}

/*
 * Reports the section being read while the page scrolls: the last section anchor (id or name
 * page<N>) above the top of the window, once each time it changes. Section anchors given only a
 * name also get it as id, so that the app's jumps ($('#page<N>')) find them.
 */
function pageScrollListener() {
	var named = document.querySelectorAll('a[name^="page"]');
	for (var i = 0; i < named.length; i++) {
		if (!named[i].id)
			named[i].id = named[i].name;
	}
	if (window.ubScrollListening)
		return;
	window.ubScrollListening = true;
	var reported = null;
	var timer = null;
	window.addEventListener('scroll', function () {
		if (timer)
			return;
		timer = setTimeout(function () {
			timer = null;
			var anchors = document.querySelectorAll('[id^="page"]');
			var current = null;
			for (var i = 0; i < anchors.length; i++) {
				if (!/^page\d+$/.test(anchors[i].id))
					continue;
				if (anchors[i].getBoundingClientRect().top > 1)
					break;
				current = anchors[i].id;
			}
			if (current && current != reported) {
				reported = current;
				alert(JSON.stringify({sectionindex: current}));
			}
		}, 250);
	});
}

/* Marks the words of a search (s, words split at spaces, case ignored) in the page and scrolls to the first. */
function highlightWords(s) {
	var old = document.getElementsByClassName('ubsearch');
	while (old.length > 0)
		ubUnwrap(old[0]);
	var words = [];
	var parts = (s || '').split(/\s+/);
	for (var i = 0; i < parts.length; i++) {
		if (parts[i].length > 0)
			words.push(parts[i].replace(/[.*+?^${}()|[\]\\]/g, '\\$&'));
	}
	if (words.length == 0)
		return;
	var re = new RegExp(words.join('|'), 'gi');
	var nodes = ubTextNodes();
	var first = null;
	for (var n = 0; n < nodes.length; n++) {
		var node = nodes[n];
		var matches = [];
		var m;
		re.lastIndex = 0;
		while ((m = re.exec(node.data)) !== null) {
			if (m[0].length == 0)
				break;
			matches.push([m.index, m[0].length]);
		}
		// from the last match back, so that splitting keeps the earlier offsets
		for (var k = matches.length - 1; k >= 0; k--) {
			var rest = node.splitText(matches[k][0]);
			rest.splitText(matches[k][1]);
			var mark = document.createElement('span');
			mark.className = 'ubsearch';
			rest.parentNode.insertBefore(mark, rest);
			mark.appendChild(rest);
			if (k == 0 && first == null)
				first = mark;
		}
	}
	if (first)
		first.scrollIntoView();
}

/* jQuery's long-press event, $(el).taphold(handler): a touch held for 750 ms. */
function ubInstallTaphold() {
	if (!window.jQuery || jQuery.fn.taphold)
		return;
	jQuery.fn.taphold = function (handler) {
		return this.each(function () {
			var el = this;
			var timer = null;
			jQuery(el).on('touchstart', function (event) {
				clearTimeout(timer);
				timer = setTimeout(function () {
					handler.call(el, event);
				}, 750);
			}).on('touchend touchmove touchcancel', function () {
				clearTimeout(timer);
			});
		});
	};
}
ubInstallTaphold();
