// The open conversation's chat input: "noinput" while the page has none yet.
(function () {
  var input = document.querySelector('[contenteditable="true"], textarea');
  return input ? 'ok' : 'noinput';
})();
