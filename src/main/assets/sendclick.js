// Sends what the input holds: "clicked", or "noinput" when there is no input.
(function () {
  var input = document.querySelector('[contenteditable="true"], textarea');
  if (!input) return 'noinput';
  input.focus();
  var key = {key: 'Enter', code: 'Enter', keyCode: 13, which: 13, bubbles: true};
  input.dispatchEvent(new KeyboardEvent('keydown', key));
  input.dispatchEvent(new KeyboardEvent('keyup', key));
  return 'clicked';
})()
