"""The car's physics tables: the two data blocks of /res/g (CarState.attributeData and physicsData),
which make_res.py writes as big-endian ints. Units: 65536 = one tile (64 px); speeds in units per
second, accelerations in units per second per second; 16.16 fractions where noted.

BLOCK_A: the three car attributes, five ints each, indexed by the attribute value 0..4 (the menus
and GameScreen.levelTable give 2..4; a car whose value is not set has value 2).
  0..4    top speed (units/s); the gauge under the track is full at 170000
  5..9    acceleration with the accelerate key held (units/s^2)
  10..14  grip: the largest sideways acceleration in a curve (units/s^2); a car in its slot
          leaves it when speed * speed > grip * curve radius (inner curve 30199, outer 46583)

BLOCK_B: the constants of driving, sliding and flying.
  0   deceleration without the accelerate key (units/s^2); the computer brakes with it too
  1   ground friction of a sliding car (units/s^2)
  2   spin decay of a sliding car (16.16 share of the spin lost per second)
  3   inertia: inverse mass (16.16), GameScreen.computeImpulse's massA
  4   friction: inverse moment of inertia (16.16, per tile^2), computeImpulse's elasticity
  5   gravity of a car falling off the raised road (height units/s^2; it falls from 16384)
  6   lane change rate (16.16 share of the crossing per second: 262144 = a quarter second)
  7   spin given to a car that leaves its slot in a curve (16.16 radians per second)
  8   speed under which a sliding car counts as stopped (units/s)
  9   time a stopped car waits before it is put back into its slot (ms)
  10  speed of a perfect start (units/s at boost 65536)
  11  time the start boost takes to run out (ms)
  12  how far the car turns toward the other lane halfway through a lane change (degrees << 16)
  13  longest slide (ms); a car still moving then is put back all the same
"""

BLOCK_A = [
    150000, 160000, 170000, 180000, 190000,
    70000, 85000, 100000, 115000, 130000,
    500000, 600000, 700000, 800000, 900000,
]

BLOCK_B = [
    200000,
    196608,
    196608,
    65536,
    3145728,
    262144,
    262144,
    262144,
    8192,
    600,
    40000,
    1000,
    20 * 65536,
    5000,
]
