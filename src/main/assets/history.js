// The messages of the conversation open in the page, oldest first:
// {items:[{t: text, me: sent by us, ts: time shown}]}; "noitem" while no conversation is open.
(function () {
  var list = document.querySelector('[data-e2e="msg-list"]') ||
      document.querySelector('[class*="messageList"], [class*="MessageList"]');
  if (!list) return 'noitem';
  var rows = list.querySelectorAll('[data-e2e="msg-item"], [class*="messageItem"], [class*="MessageItem"]');
  var items = [];
  var ts = '';
  for (var i = 0; i < rows.length; i++) {
    var row = rows[i];
    var time = row.querySelector('[class*="time"], [class*="Time"]');
    if (time && time.innerText.trim()) ts = time.innerText.trim();
    var body = row.querySelector('[class*="content"], [class*="Content"], [class*="text"]') || row;
    var t = (body.innerText || '').trim();
    if (!t && row.querySelector('img')) t = '[照片]';
    if (!t) continue;
    var cls = String(row.className || '') + ' ' + String(body.className || '');
    items.push({t: t, me: /self|mine|isMe|right/i.test(cls), ts: ts});
  }
  return {items: items};
})();
