//! The play queue: feed order or a seeded shuffle, repeat off / all / one, navigation codes.

use sm_common::{obj, Handles, Json};

pub const INFO: (&str, &str) = (env!("CARGO_PKG_NAME"), env!("CARGO_PKG_VERSION"));
/// Navigation codes, as MusicCore's NAV_* constants.
pub const NAV_PLAY_NEW: i32 = 0;
pub const NAV_STOP: i32 = 1;
pub const NAV_SEEK_ZERO: i32 = 2;
/// Result codes besides 0 (done).
pub const ERR_HANDLE: i32 = -1;
pub const ERR_JSON: i32 = -2;
pub const ERR_RANGE: i32 = -3;
pub const REPEAT_ALL: i32 = 1;
pub const REPEAT_ONE: i32 = 2;

#[derive(Default)]
pub struct Queue {
	tracks: Vec<Json>,
	/// Track indices in play order; pos indexes this.
	order: Vec<usize>,
	pos: usize,
	shuffle: bool,
	repeat: i32,
}

impl Queue {
	fn current(&self) -> Option<usize> {
		self.order.get(self.pos).copied()
	}
	/// Feed order at `current`, or with shuffle on, current first and the others drawn from seed.
	fn arrange(&mut self, current: usize, mut seed: u64) {
		self.order = (0..self.tracks.len()).collect();
		self.pos = current;
		if self.shuffle && current < self.order.len() {
			self.order.swap(0, current);
			for i in (2..self.order.len()).rev() {
				seed = seed.wrapping_mul(6364136223846793005).wrapping_add(1442695040888963407);
				self.order.swap(i, 1 + (seed >> 33) as usize % i);
			}
			self.pos = 0;
		}
	}
	pub fn set_tracks(&mut self, json: &str, start: i32, seed: i64) -> i32 {
		let Some(Json::Arr(tracks)) = Json::parse(json) else { return ERR_JSON };
		if start < 0 || start as usize >= tracks.len().max(1) {
			return ERR_RANGE;
		}
		self.tracks = tracks;
		self.arrange(start as usize, seed as u64);
		0
	}
	pub fn jump(&mut self, track: i32) -> i32 {
		let Some(p) = self.order.iter().position(|&t| t as i32 == track) else { return ERR_RANGE };
		self.pos = p;
		0
	}
	pub fn next(&mut self) -> i32 {
		match self.pos + 1 < self.order.len() {
			true => self.pos += 1,
			false if self.repeat == REPEAT_ALL && !self.order.is_empty() => self.pos = 0,
			false => return NAV_STOP,
		}
		NAV_PLAY_NEW
	}
	pub fn on_ended(&mut self) -> i32 {
		if self.repeat == REPEAT_ONE && self.current().is_some() {
			NAV_PLAY_NEW
		} else {
			self.next()
		}
	}
	pub fn previous(&mut self, position_seconds: f64) -> i32 {
		if position_seconds > 3.0 {
			return NAV_SEEK_ZERO;
		}
		match self.pos > 0 {
			true => self.pos -= 1,
			false if self.repeat == REPEAT_ALL && !self.order.is_empty() => self.pos = self.order.len() - 1,
			false => return NAV_SEEK_ZERO,
		}
		NAV_PLAY_NEW
	}
	pub fn set_shuffle(&mut self, on: bool, seed: i64) -> i32 {
		self.shuffle = on;
		self.arrange(self.current().unwrap_or(0), seed as u64);
		0
	}
	pub fn cycle_repeat(&mut self) -> i32 {
		self.repeat = (self.repeat + 1) % 3;
		self.repeat
	}
	pub fn state_json(&self) -> String {
		let cur = self.current().map_or(Json::Null, |i| self.tracks[i].clone());
		obj(vec![
			("currentTrack", cur),
			("position", Json::Num(self.pos as f64)),
			("shuffle", Json::Bool(self.shuffle)),
			("repeat", Json::Num(self.repeat as f64)),
		])
		.to_string()
	}
}

pub static QUEUES: Handles<Queue> = Handles::new();

pub fn create() -> i64 {
	QUEUES.add(Queue::default())
}

pub fn destroy(handle: i64) {
	QUEUES.remove(handle)
}

/// f on the queue behind handle; ERR_HANDLE for an unknown one.
pub fn with(handle: i64, f: impl FnOnce(&mut Queue) -> i32) -> i32 {
	QUEUES.with(handle, f).unwrap_or(ERR_HANDLE)
}

pub fn selftest() -> bool {
	let mut q = Queue::default();
	q.set_tracks("[{},{}]", 1, 7) == 0 && q.next() == NAV_STOP && q.previous(0.0) == NAV_PLAY_NEW
}

#[cfg(test)]
mod tests {
	use super::*;

	fn queue(n: usize) -> Queue {
		let mut q = Queue::default();
		assert_eq!(q.set_tracks(&format!("[{}]", vec!["{}"; n].join(",")), 0, 42), 0);
		q
	}

	/// (code, current track) after each step: next, ended, previous early or late in the track.
	fn steps(q: &mut Queue, ops: &str) -> Vec<(i32, usize)> {
		let step = |q: &mut Queue, op| match op {
			'n' => q.next(),
			'e' => q.on_ended(),
			'p' => q.previous(0.0),
			_ => q.previous(3.5),
		};
		ops.chars().map(|op| (step(q, op), q.current().unwrap())).collect()
	}

	#[test]
	fn navigation_at_both_ends_per_repeat_mode() {
		let mut q = queue(3);
		assert_eq!(steps(&mut q, "pPnnnep"), [(2, 0), (2, 0), (0, 1), (0, 2), (1, 2), (1, 2), (0, 1)]);
		assert_eq!(q.cycle_repeat(), REPEAT_ALL);
		assert_eq!(steps(&mut q, "nnpe"), [(0, 2), (0, 0), (0, 2), (0, 0)]);
		assert_eq!(q.cycle_repeat(), REPEAT_ONE);
		assert_eq!(steps(&mut q, "enpp"), [(0, 0), (0, 1), (0, 0), (2, 0)]);
		assert_eq!(q.cycle_repeat(), 0);
	}

	#[test]
	fn shuffle_keeps_current_and_visits_each_once() {
		let mut q = queue(8);
		q.jump(5);
		q.set_shuffle(true, 99);
		let mut seen = vec![5];
		seen.extend(steps(&mut q, "nnnnnnn").iter().map(|s| s.1));
		assert_eq!((q.next(), q.current()), (NAV_STOP, Some(seen[7])));
		assert_ne!(seen, [5, 0, 1, 2, 3, 4, 6, 7]);
		q.set_shuffle(false, 0);
		assert_eq!(q.current(), Some(seen[7]));
		seen.sort();
		assert_eq!(seen, (0..8).collect::<Vec<_>>());
	}

	#[test]
	fn bad_input_codes() {
		let mut q = queue(2);
		assert_eq!(
			[q.set_tracks("[{}", 0, 1), q.set_tracks("[{}]", 1, 1), q.jump(2), with(-5, |q| q.jump(0))],
			[ERR_JSON, ERR_RANGE, ERR_RANGE, ERR_HANDLE]
		);
	}
}
