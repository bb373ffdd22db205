/* Shared script of every page. The activities call these functions with
   webView.loadUrl("javascript:..."); each one does nothing when the page
   lacks its element. Links go to the activity as mnbpo://HOST/FILE?param=value. */
function el(id) { return document.getElementById(id); }
function setText(id, s) { var e = el(id); if (e) e.textContent = s == null ? '' : s; }
function show(id) { var e = el(id); if (e) e.hidden = false; }

function setCompany(s) { setText('company', s); }
function setName(s) { setText('name', s); }
function setMyNumber(s) { setText('mynumber', s); }
function setBirthday(y, m, d) { setText('birthday', y + '年' + m + '月' + d + '日'); }

function putImage(id, b64) {
  var e = el(id);
  if (!e || !b64) return;
  e.src = /^data:/.test(b64) ? b64 : 'data:image/jpeg;base64,' + b64;
  e.hidden = false;
}
function setImage(b64) { putImage('image', b64); }
function setImage1(b64) { putImage('image1', b64); }
function setImage2(b64) { putImage('image2', b64); }

function setContinueMessage() { show('continue'); }

/* index = gazouKu - 1, as chosen on 020 */
var CERTIFICATES = ['マイナンバーカード', '運転免許証', '運転免許証（裏面に記載あり）', 'パスポート', 'その他の書類（2枚）'];
function setCertificate(i) { setText('certificate', CERTIFICATES[i] || ''); }

/* 010: one button per family member; a registered one is greyed and marked */
function setButtonAndroid(names, registered, message) {
  var box = el('members');
  if (box) {
    box.innerHTML = '';
    for (var i = 0; names && i < names.length; i++) {
      var done = registered && registered[i];
      var a = document.createElement('a');
      a.className = done ? 'btn done' : 'btn';
      a.href = 'mnbpo://select/010.html?index=' + i;
      a.textContent = names[i] + (done ? '（登録済み）' : '');
      box.appendChild(a);
    }
  }
  setText('message', message);
}

function closeDialog2() {
  var d = document.querySelectorAll('.dialog');
  for (var i = 0; i < d.length; i++) d[i].hidden = true;
}
function showDialog2(id) { closeDialog2(); show(id); }
function showMessageDialog(id) { showDialog2(id); }

/* Form buttons: onsubmit="return go('mnbpo://login/004.html', this)"
   -> mnbpo://login/004.html?password=... (each named field, URI-encoded) */
function formLink(link, form) {
  var q = [];
  for (var i = 0; i < form.elements.length; i++) {
    var f = form.elements[i];
    if (f.name) q.push(f.name + '=' + encodeURIComponent(f.value));
  }
  return link + '?' + q.join('&');
}
function go(link, form) { location.href = formLink(link, form); return false; }
