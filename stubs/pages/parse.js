// The online parse page's script: the app sends "initialize" (ladder hosts, token) and "do-extract";
// the page asks the app to fetch the ladder's file list ("url-request-<id>"), decrypts the answer
// with the ladder key and hands the files back ("finish-getting-files").
var state = {};
function post(message) {
    window.enfiAndroid.receiveWebMessage(JSON.stringify(message));
}
function b64(s) {
    return Uint8Array.from(atob(s), function (c) { return c.charCodeAt(0); });
}
function decrypt(data) {
    var k = new TextEncoder().encode(key);
    return crypto.subtle.importKey('raw', k, 'AES-CBC', false, ['decrypt']).then(function (ck) {
        return crypto.subtle.decrypt({name: 'AES-CBC', iv: k}, ck, b64(data));
    }).then(function (plain) { return JSON.parse(new TextDecoder().decode(plain)); });
}
function toFiles(list) {
    return list.map(function (f) {
        return f.isdir ? {isDir: true, children: toFiles(JSON.parse(f.enfi_children))}
            : {isDir: false, id: f.fs_id, filename: f.server_filename, size: f.size, path: f.path};
    });
}
function receiveAndroidMessage(m) {
    if (m.message === 'initialize') {
        state = m.data;
    } else if (m.message === 'do-extract') {
        state.shareUrl = (m.data && m.data.shareUrl) || document.getElementById('link').value;
        state.shareCode = (m.data && m.data.shareCode) || document.getElementById('code').value;
        post({message: 'start-getting-files'});
        post({message: 'url-request-1', data: {url: state.ladderHosts[0] + '/v1/list', method: 'POST',
            headers: {Cookie: 'enfi-uid=' + state.enfiUid + '; enfi-token=' + state.enfiToken},
            data: 'shareurl=' + state.shareUrl + '&sharecode=' + state.shareCode}});
    } else if (m.message === 'url-response-1') {
        if (m.data.code !== 0 || m.data.data.code !== 0) {
            post({message: 'get-files-failed'});
            return;
        }
        decrypt(m.data.data.data).then(function (data) {
            post({message: 'finish-getting-files', data: {files: toFiles(JSON.parse(data.list)),
                shareUrl: state.shareUrl, shareCode: state.shareCode}});
        }, function () { post({message: 'get-files-failed'}); });
    }
}
