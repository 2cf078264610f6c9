// Hands the Base64 JPEG in window.__dyimg to the open conversation, through its image file input
// or, without one, as a paste into the message editor. "noed" when no editor (no conversation) is
// open, "noimg" without a photo, else "picked".
(function () {
  var editor = document.querySelector('[contenteditable="true"]');
  if (!editor) return 'noed';
  if (!window.__dyimg) return 'noimg';
  var bin = atob(window.__dyimg);
  var bytes = new Uint8Array(bin.length);
  for (var i = 0; i < bin.length; i++) bytes[i] = bin.charCodeAt(i);
  var file = new File([bytes], 'photo.jpg', {type: 'image/jpeg'});
  var dt = new DataTransfer();
  dt.items.add(file);
  var input = document.querySelector('input[type="file"][accept*="image"]') ||
      document.querySelector('input[type="file"]');
  if (input) {
    input.files = dt.files;
    input.dispatchEvent(new Event('change', {bubbles: true}));
    return 'picked';
  }
  editor.focus();
  editor.dispatchEvent(new ClipboardEvent('paste', {clipboardData: dt, bubbles: true, cancelable: true}));
  return 'picked';
})();
