// The recharge page's script: a tapped plan and pay type go to the app; "submit" creates the order
// at the shop and hands the app the pay link and order number.
var init = null, plan = null, payType = 'alipay';
function post(message) {
    window.enfiAndroid.sendAndroidMessage(JSON.stringify(message));
}
function receiveAndroidMsg(m) {
    if (m.channel === 'buy-page-init') {
        init = m.data;
        post({channel: 'buy-page-is-loaded', data: true});
    }
}
document.querySelectorAll('#plans li').forEach(function (li) {
    li.onclick = function () {
        plan = {name: li.dataset.plan, price: Number(li.dataset.price)};
        post({channel: 'buy-page-selected-plan', data: {name: plan.name,
            plan: {discountPrice: plan.price, theme: 'default', name: li.textContent}}});
        post({channel: 'buy-page-pay-type', data: payType});
        post({channel: 'buy-page-click-submit', data: {}});
        fetch('/order', {method: 'POST', body: JSON.stringify({token: init.enfi_token, plan: plan.name,
            price: plan.price, payType: payType})}).then(function (r) { return r.json(); }).then(function (r) {
            post(r.code === 0 ? {channel: 'buy-page-submit-pay-res', data: r.data} : {channel: 'create-buy-order-fail'});
        });
    };
});
