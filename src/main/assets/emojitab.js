// Clicks the emoji whose image source is __SRC__ in the open panel: "clicked", or "noitem".
(function (src) {
  var panel = document.querySelector('.componentsemojiemojiPanel');
  if (!panel) return 'noitem';
  var imgs = panel.querySelectorAll('img');
  for (var i = 0; i < imgs.length; i++) {
    if (imgs[i].src === src || imgs[i].getAttribute('src') === src) {
      imgs[i].click();
      return 'clicked';
    }
  }
  return 'noitem';
})(__SRC__)
