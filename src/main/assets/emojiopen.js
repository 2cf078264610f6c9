// Opens the emoji panel of the open conversation: "opened", or "nobutton".
(function () {
  if (document.querySelector('.componentsemojiemojiPanel')) return 'opened';
  var button = document.querySelector('[class*="emoji"][role="button"], [class*="emoji"] svg, [class*="Emoji"]');
  if (!button) return 'nobutton';
  (button.closest('[role="button"]') || button).dispatchEvent(new MouseEvent('click', {bubbles: true}));
  return 'opened';
})()
