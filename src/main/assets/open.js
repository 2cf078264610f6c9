// Opens the conversation whose first line is __NAME__: "opened", or "noitem" when no row has it.
(function (name) {
  var rows = document.querySelectorAll('[data-e2e="conversation-item"]');
  for (var i = 0; i < rows.length; i++) {
    if (rows[i].innerText.split('\n')[0].trim() === name) {
      rows[i].click();
      return 'opened';
    }
  }
  return 'noitem';
})(__NAME__)
