// Types __TEXT__ into the open conversation's input: "filled", or "noinput" when there is none.
(function (text) {
  var input = document.querySelector('[contenteditable="true"], textarea');
  if (!input) return 'noinput';
  input.focus();
  if (input.tagName === 'TEXTAREA') {
    input.value = text;
    input.dispatchEvent(new Event('input', {bubbles: true}));
  } else {
    document.execCommand('selectAll', false, null);
    document.execCommand('insertText', false, text);
  }
  return 'filled';
})(__TEXT__)
