// Presses send in the photo dialog: "modalSent", or "nomodal" while no dialog shows.
(function () {
  var modal = document.querySelector('[role="dialog"], [class*="modal"]');
  if (!modal) return 'nomodal';
  var buttons = modal.querySelectorAll('button, [role="button"]');
  for (var i = 0; i < buttons.length; i++) {
    if (buttons[i].innerText.indexOf('发送') >= 0) {
      buttons[i].click();
      window.__dyimg = '';
      return 'modalSent';
    }
  }
  return 'nomodal';
})()
