// Whether the picked photo shows in the page: its send dialog (modal) or the image in the editor.
(function () {
  var modal = document.querySelector('[role="dialog"], [class*="modal"], [class*="Modal"]');
  var editor = document.querySelector('[contenteditable="true"]');
  var img = !!((modal && modal.querySelector('img')) || (editor && editor.querySelector('img')));
  return {modal: !!modal, img: img};
})();
