/*
 * Note highlights ("annotations") in a record or citation page.
 *
 * A note is found again by its startLocation: the text selected for it followed by some of the
 * page text after it (getHTMLOfSelection in notes.js), looked for in the page text, i.e. the text
 * nodes of the body in document order. The first `length` characters found are wrapped in links
 * note://?noteid=<id> (one per text node the note crosses, the first with the id note-<id> that
 * the app scrolls to), which the app opens as the note's editor. Wrapping adds no text, so later
 * notes are found the same way.
 */

var UB_NOTE_CLASS = 'ubnote';

/* The text nodes of the body in document order, leaving out scripts and styles. */
function ubTextNodes() {
	var nodes = [];
	if (!document.body)
		return nodes;
	var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
	var node;
	while ((node = walker.nextNode())) {
		var parent = node.parentNode.nodeName;
		if (parent != 'SCRIPT' && parent != 'STYLE')
			nodes.push(node);
	}
	return nodes;
}

/* The page text as one string, with its text nodes and the offset where each starts. */
function ubPageText() {
	var nodes = ubTextNodes();
	var starts = [];
	var text = '';
	for (var i = 0; i < nodes.length; i++) {
		starts.push(text.length);
		text += nodes[i].data;
	}
	return {nodes: nodes, starts: starts, text: text};
}

/* The note links of note id, or of every note when id is undefined. */
function ubNoteLinks(id) {
	var all = document.getElementsByClassName(UB_NOTE_CLASS);
	var links = [];
	for (var i = 0; i < all.length; i++) {
		if (id === undefined || all[i].getAttribute('data-noteid') == String(id))
			links.push(all[i]);
	}
	return links;
}

function ubUnwrap(el) {
	var parent = el.parentNode;
	while (el.firstChild)
		parent.insertBefore(el.firstChild, el);
	parent.removeChild(el);
	parent.normalize();
}

/* Highlights note id: `length` characters from where startLocation is found, in the color's style. */
function androidHighlight(id, startLocation, length, color) {
	androidUnHighlight(id);
	var page = ubPageText();
	var start = startLocation ? page.text.indexOf(startLocation) : -1;
	if (start < 0 || length <= 0)
		return;
	var end = start + length;
	// from the last node back, so that splitting a node leaves the offsets before it valid
	for (var i = page.nodes.length - 1; i >= 0; i--) {
		var node = page.nodes[i];
		var from = page.starts[i];
		var to = from + node.data.length;
		if (to <= start || from >= end)
			continue;
		if (end < to)
			node.splitText(end - from);
		var part = start > from ? node.splitText(start - from) : node;
		var link = document.createElement('a');
		link.href = 'note://?noteid=' + id;
		link.className = UB_NOTE_CLASS + ' ubnote-' + color;
		link.setAttribute('data-noteid', id);
		if (from <= start)
			link.id = 'note-' + id;
		part.parentNode.insertBefore(link, part);
		link.appendChild(part);
	}
}

function androidChangeColor(id, color) {
	var links = ubNoteLinks(id);
	for (var i = 0; i < links.length; i++)
		links[i].className = UB_NOTE_CLASS + ' ubnote-' + color;
}

function androidUnHighlight(id) {
	var links = ubNoteLinks(id);
	for (var i = 0; i < links.length; i++)
		ubUnwrap(links[i]);
}

function unHighlightAllNotes() {
	var links = ubNoteLinks();
	for (var i = 0; i < links.length; i++)
		ubUnwrap(links[i]);
}
