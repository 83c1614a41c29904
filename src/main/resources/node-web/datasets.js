// Datasets page: name, Flight URI and description of every published dataset.
'use strict';
document.addEventListener('DOMContentLoaded', function () {
  UI.get('/api/datasets').then(function (d) {
    UI.add(UI.fill('datasets'), UI.table(['Name', 'URI', 'Description'], (d.datasets || []).map(function (x) {
      return [x.name, UI.el('code', null, x.uri), x.description];
    }), 'No datasets.'));
  }, function (e) { UI.error(e.message); });
});
