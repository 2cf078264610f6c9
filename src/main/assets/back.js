// Leaves the open conversation for the list (Escape closes the chat pane).
(function () {
  var key = {key: 'Escape', code: 'Escape', keyCode: 27, which: 27, bubbles: true};
  document.dispatchEvent(new KeyboardEvent('keydown', key));
  document.dispatchEvent(new KeyboardEvent('keyup', key));
  return 'back';
})()
