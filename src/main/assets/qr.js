// The login QR of the chat site's web login: the image's src (a data URI or an http address),
// or the QR canvas as a data URI; an empty string while the QR is not on the page yet.
(function () {
  var inBox = '[class*="qrcode"],[class*="qr-code"],[class*="QRCode"],[id*="qrcode"]';
  var imgs = document.querySelectorAll('img');
  for (var i = 0; i < imgs.length; i++) {
    var src = imgs[i].getAttribute('src') || '';
    if (!imgs[i].closest(inBox) && src.indexOf('qrcode') < 0) continue;
    if (src.indexOf('data:image') === 0) return src;
    if (src.indexOf('http') === 0 || src.indexOf('//') === 0) return imgs[i].src;
  }
  var canvas = document.querySelector('[class*="qrcode"] canvas, canvas[class*="qrcode"]');
  if (canvas) {
    try { return canvas.toDataURL('image/png'); } catch (e) {}
  }
  return '';
})()
