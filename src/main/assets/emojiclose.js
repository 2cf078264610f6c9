// Closes the open emoji panel with its button: "closed", "nopanel" when none is open, or "nobutton".
(function () {
  if (!document.querySelector('.componentsemojiemojiPanel')) return 'nopanel';
  var button = document.querySelector('[class*="emoji"][role="button"], [class*="emoji"] svg, [class*="Emoji"]');
  if (!button) return 'nobutton';
  (button.closest('[role="button"]') || button).dispatchEvent(new MouseEvent('click', {bubbles: true}));
  return 'closed';
})()
