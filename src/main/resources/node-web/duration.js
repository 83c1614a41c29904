// Duration formatting: UI.duration(ms) and UI.span(startMs, endMs).
'use strict';
UI.duration = function (ms) {
  if (typeof ms !== 'number' || !isFinite(ms) || ms < 0) return '–';
  if (ms < 1000) return Math.round(ms) + ' ms';
  var s = Math.floor(ms / 1000), parts = [];
  var d = Math.floor(s / 86400), h = Math.floor(s / 3600) % 24, m = Math.floor(s / 60) % 60;
  if (d) parts.push(d + 'd');
  if (h) parts.push(h + 'h');
  if (m) parts.push(m + 'm');
  if (s < 60) return (ms / 1000).toFixed(1) + ' s';
  if (!d) parts.push(s % 60 + 's');
  return parts.join(' ');
};
UI.terminal = function (state) { return ['succeeded', 'failed', 'cancelled', 'expired'].indexOf(state) >= 0; };
// A span without an end is measured to now when the state is not terminal.
UI.span = function (start, end, state) {
  if (!start || start <= 0) return '–';
  if (end && end > 0) return UI.duration(end - start);
  return UI.terminal(state) ? '–' : UI.duration(Date.now() - start) + ' (so far)';
};
