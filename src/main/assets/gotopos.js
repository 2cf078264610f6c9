// Scrolls the conversation list to __TOP__ pixels, where the wanted row stands.
(function (top) {
  var rows = document.querySelectorAll('[data-e2e="conversation-item"]');
  var box = rows.length ? rows[0].parentElement : null;
  while (box && box !== document.body && box.scrollHeight <= box.clientHeight + 2) box = box.parentElement;
  if (box) box.scrollTop = top;
  return box ? 'scrolled' : 'nolist';
})(__TOP__)
