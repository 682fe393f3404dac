/*
 * For pages that get jQuery after the notes scripts (the citation page injects notes_an.js,
 * notes.js, jQuery, then this): readies the long-press event (taphold) that notes.js adds to
 * jQuery, with which the page sets up highlighting.
 */
ubInstallTaphold();
