// Job page: the step records (attempts) of the execution, numbered per step: UI.attempts(record).
'use strict';
UI.attempts = function (r) {
  var count = {};
  var rows = (r.step_records || []).map(function (c) {
    var step = c.task_id || c.name || '–';
    count[step] = (count[step] || 0) + 1;
    var rt = Object.keys(c).filter(function (k) { return k.indexOf('runtime_') === 0; })
      .map(function (k) { return k + ': ' + UI.text(c[k]); }).join('\n');
    var f = c.failure || c.error;
    return [step, count[step], UI.jobLink(c.record_id), c.kind, UI.state(c.state), UI.time(c.created_at_ms),
      UI.span(c.created_at_ms, c.finished_at_ms, c.state), UI.el('pre', 'cell', rt || '–'),
      f && typeof f === 'object' && f.message ? f.message : f];
  });
  UI.add(UI.fill('attempts'), UI.table(['Step', 'Attempt', 'Record', 'Kind', 'State', 'Created', 'Duration', 'Runtime', 'Failure'],
    rows, 'No step records.'));
};
