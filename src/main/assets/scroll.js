// Reads the conversation rows: {items: [{l: [lines], a: avatar src}], atBottom}. With __RESET__
// true the list starts again from the top; each call then scrolls on for the next read.
(function (reset) {
  var rows = document.querySelectorAll('[data-e2e="conversation-item"]');
  var box = rows.length ? rows[0].parentElement : null;
  while (box && box !== document.body && box.scrollHeight <= box.clientHeight + 2) box = box.parentElement;
  if (box && reset) box.scrollTop = 0;
  var items = [];
  for (var i = 0; i < rows.length; i++) {
    var lines = rows[i].innerText.split('\n').map(function (s) { return s.trim(); })
        .filter(function (s) { return s.length > 0; });
    var img = rows[i].querySelector('img');
    items.push({l: lines, a: img ? img.src : ''});
  }
  var atBottom = !box || box.scrollTop + box.clientHeight >= box.scrollHeight - 4;
  if (box && !atBottom) box.scrollTop += Math.floor(box.clientHeight * 0.8);
  return JSON.stringify({items: items, atBottom: atBottom});
})(__RESET__)
