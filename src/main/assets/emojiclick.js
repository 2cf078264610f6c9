// Switches the emoji panel to the tab named __KEY__, or else to the tab at index __IDX__.
(function (key, idx) {
  var panel = document.querySelector('.componentsemojiemojiPanel');
  if (!panel) return 'nopanel';
  var tabs = panel.querySelectorAll('[role="tab"], [class*="tab"]');
  for (var i = 0; i < tabs.length; i++) {
    if (key && tabs[i].innerText.trim() === key) { tabs[i].click(); return 'tab'; }
  }
  if (tabs[idx]) { tabs[idx].click(); return 'tab'; }
  return 'notab';
})(__KEY__, __IDX__)
