// Puts the photo kept in window.__dyimg (Base64 JPEG) into the conversation's file input:
// "picked", "noimg" when no photo is kept, or "noinput" when the page has no file input.
(function () {
  if (!window.__dyimg) return 'noimg';
  var input = document.querySelector('input[type="file"]');
  if (!input) return 'noinput';
  var bytes = atob(window.__dyimg);
  var data = new Uint8Array(bytes.length);
  for (var i = 0; i < bytes.length; i++) data[i] = bytes.charCodeAt(i);
  var transfer = new DataTransfer();
  transfer.items.add(new File([data], 'photo.jpg', {type: 'image/jpeg'}));
  input.files = transfer.files;
  input.dispatchEvent(new Event('change', {bubbles: true}));
  return 'picked';
})()
